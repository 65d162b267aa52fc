// Stand-in for the IDE platform's ClientId; the host sets the client that this process acts for.
package com.intellij.codeWithMe

data class ClientId(val value: String) {
    companion object {
        lateinit var current: ClientId
    }
}
