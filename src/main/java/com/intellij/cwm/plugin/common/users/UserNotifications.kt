/*
 * Notifies about follow requests and retargets in one group, and flags following changes that this
 * client starts itself. A forced request runs onAccept at once and then reports it. Otherwise the
 * notification offers a Follow action that runs onAccept only when clicked.
 * UserRequestFollowingCookie.using keeps isLocalChange true for the length of its block.
 */
package com.intellij.cwm.plugin.common.users

import com.intellij.notification.Notification
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdUserModel

internal const val USERS_NOTIFICATION_GROUP = "Shared session users"

object UserNotifications {
    fun askForFollowOtherUser(project: Project, user: RdUserModel, force: Boolean, onAccept: () -> Unit) {
        if (force) {
            onAccept()
            Notification(USERS_NOTIFICATION_GROUP, "You follow ${user.name}").notify(project)
        } else {
            Notification(USERS_NOTIFICATION_GROUP, "${user.name} asks you to follow")
                .addAction(action("Follow", onAccept))
                .notify(project)
        }
    }

    fun showFollowingRetargetNotification(project: Project, fromUser: RdUserModel, toUser: RdUserModel) {
        Notification(USERS_NOTIFICATION_GROUP, "${fromUser.name} follows ${toUser.name}: you follow ${toUser.name} now").notify(project)
    }
}

/**
 *  Marks the following requests fired inside [using] as this client's own, so that its own handlers let them pass.
 */
object UserRequestFollowingCookie {
    var isLocalChange = false
        private set

    fun using(action: () -> Unit) {
        // Saving the outer value makes nested calls leave the flag true until the outermost ends;
        // finally restores it even if action throws.
        val outer = isLocalChange
        isLocalChange = true
        try {
            action()
        } finally {
            isLocalChange = outer
        }
    }
}
