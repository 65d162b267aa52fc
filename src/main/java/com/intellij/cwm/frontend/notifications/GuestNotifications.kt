/*
 * Shows a notification in the shared users' group saying that following has stopped; it carries no
 * actions.
 */
package com.intellij.cwm.frontend.notifications

import com.intellij.cwm.plugin.common.users.USERS_NOTIFICATION_GROUP
import com.intellij.notification.Notification
import com.intellij.openapi.project.Project

object GuestNotifications {
    fun showFollowingStoppedNotification(project: Project) {
        Notification(USERS_NOTIFICATION_GROUP, "You stopped following").notify(project)
    }
}
