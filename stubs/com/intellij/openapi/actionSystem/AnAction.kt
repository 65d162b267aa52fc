// Stand-in for the IDE platform's actions.
package com.intellij.openapi.actionSystem

class AnActionEvent

abstract class AnAction(val templateText: String = "") {
    abstract fun actionPerformed(e: AnActionEvent)
}

class Separator : AnAction() {
    override fun actionPerformed(e: AnActionEvent) {}
}
