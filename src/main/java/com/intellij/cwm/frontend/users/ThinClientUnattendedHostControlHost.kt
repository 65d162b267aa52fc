/*
 * Keeps in one process-wide instance the unattended host control session that this client has
 * open, starting as null. It also builds a kick action that, when run, fires the session's kick
 * signal with the user's id.
 */
package com.intellij.cwm.frontend.users

import com.intellij.cwm.plugin.common.users.action
import com.intellij.openapi.actionSystem.AnAction
import com.jetbrains.codeWithMe.model.RdUnattendedHostModel
import com.jetbrains.codeWithMe.model.RdUnattendedHostSession
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.util.reactive.Property

class UnattendedHostControlSession(val model: RdUnattendedHostModel)

/**
 *  The unattended host control session that this client has open, or null.
 */
class ThinClientUnattendedHostControlHost {
    val session = Property<UnattendedHostControlSession?>(null)

    companion object {
        // Made once with the companion, so every getInstance call returns the same object and its
        // session outlives any one caller.
        private val instance = ThinClientUnattendedHostControlHost()

        fun getInstance() = instance
    }
}

fun createKickAction(session: RdUnattendedHostSession, user: RdUserModel): AnAction =
    action("Kick ${user.name}") { session.kick.fire(user.userId) }
