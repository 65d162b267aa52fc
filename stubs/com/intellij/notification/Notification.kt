// Stand-in for the IDE platform's notification balloon: prints it and keeps it in [shown], whose actions a person can run.
package com.intellij.notification

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.project.Project

class Notification(val groupId: String, val content: String) {
    val actions = ArrayList<AnAction>()

    fun addAction(action: AnAction) = apply { actions += action }

    fun notify(project: Project?) {
        println("[$groupId] $content " + actions.map { it.templateText })
        shown += this
    }

    companion object {
        val shown = ArrayList<Notification>()
    }
}
