// Stand-in for the IDE platform's Logger: hands on to java.util.logging, where debug is FINE.
package com.intellij.openapi.diagnostic

import java.util.logging.Level

class Logger private constructor(private val logger: java.util.logging.Logger) {
    val isDebugEnabled: Boolean
        get() = logger.isLoggable(Level.FINE)

    fun debug(message: String) = logger.fine(message)

    companion object {
        fun getInstance(cls: Class<*>) = Logger(java.util.logging.Logger.getLogger(cls.name))
    }
}

inline fun Logger.debug(message: () -> String) {
    if (isDebugEnabled) debug(message())
}
