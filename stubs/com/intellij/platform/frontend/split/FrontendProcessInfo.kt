// Stand-in for the IDE platform's frontend process info; the host sets it.
package com.intellij.platform.frontend.split

object FrontendProcessInfo {
    var isController = false
}
