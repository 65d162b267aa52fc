/*
 * Holds the shared-session user state that a concrete manager fills: reactive lists of users and
 * connectable users, the followers, and properties for me, the lead and the last lead. It also
 * builds the actions offered for a user. registerUser adds a user to both lists, and each entry is
 * removed again when the given lifetime terminates. The host is told apart only by its fixed
 * client id, not by name.
 */
package com.intellij.cwm.plugin.common.users

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.model.RdUserProperties
import com.jetbrains.rd.util.addUnique
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableList

/** The client id that the session's host acts under. */
const val HOST_CLIENT_ID = "host"

fun RdUserModel.isHost() = userId.clientIdValue == HOST_CLIENT_ID

class ConnectableUser(val user: RdUserModel) {
    val connected = Property(false)
}

/**
 * Wraps a lambda as an AnAction labelled with text; it is internal so that the notifications and
 * the kick action in this module share it.
 */
internal fun action(text: String, perform: () -> Unit) = object : AnAction(text) {
    override fun actionPerformed(e: AnActionEvent) = perform()
}

/**
 *  The users of a shared session, the one this client acts for ([me]) and whom it follows ([lead]).
 */
abstract class UserManager(val project: Project) {
    protected val serviceLifetime = Lifetime()
    val users = ViewableList<RdUserModel>()
    val connectableUsers = ViewableList<ConnectableUser>()
    val followersList = ViewableList<RdUserModel>()
    val me = Property<RdUserModel?>(null)
    protected val leadProperty = Property<RdUserModel?>(null)
    val lead: Property<RdUserModel?>
        get() = leadProperty
    var recentLead = Property<RdUserModel?>(null)
    val sessionEnabledProperty = Property(false)

    abstract val cwmActionsAllowed: Boolean

    abstract fun jumpTo(user: RdUserModel)

    abstract fun startFollowing(user: RdUserModel)

    abstract fun getUserProperties(user: RdUserModel): RdUserProperties?

    protected fun registerUser(lifetime: Lifetime, user: RdUserModel) {
        // addUnique does nothing when an equal user is already listed, and otherwise removes the
        // user when lifetime terminates.
        users.addUnique(lifetime, user)
        connectableUsers.addUnique(lifetime, ConnectableUser(user))
        // me is only ever set here, never cleared, so it keeps the last user whose id matched the
        // current client.
        if (user.userId.clientIdValue == ClientId.current.value) me.value = user
    }

    open fun createUserActions(user: RdUserModel): List<AnAction> {
        // When cwmActionsAllowed is false no actions are offered at all; otherwise Jump comes
        // first, then Follow.
        if (!cwmActionsAllowed) return emptyList()
        return listOf(
            action("Jump to ${user.name}") { jumpTo(user) },
            action("Follow ${user.name}") { startFollowing(user) }
        )
    }
}
