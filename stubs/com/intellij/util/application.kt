// Stand-in for the IDE platform's application: its UI thread is the JDK's (java.awt.EventQueue).
package com.intellij.util

import java.awt.EventQueue

object Application {
    fun invokeLater(runnable: Runnable) = EventQueue.invokeLater(runnable)
}

val application = Application
