/*
 * Tests a ThinClientUserManager bound to a fresh UserModel in which the host, Ann and this client
 * ("me") are present and connected. Each case drives the model as the host would, by setting maps
 * and lists or firing signals, or calls the manager directly. It then checks the manager's lists
 * and properties, the signals it fires (caught with record) and the notifications kept in
 * Notification.shown. Setup sets the current client id before binding and clears shown; teardown
 * resets the controller flag and the unattended session, which are shared by the whole process.
 */
package com.intellij.cwm.frontend.users

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.common.users.HOST_CLIENT_ID
import com.intellij.notification.Notification
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.project.Project
import com.intellij.platform.frontend.split.FrontendProcessInfo
import com.jetbrains.codeWithMe.model.*
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import java.awt.EventQueue

class ThinClientUserManagerTest {
    private val host = user(HOST_CLIENT_ID, "Host")
    private val ann = user("ann", "Ann")
    private val mine = user("me", "Me")
    private val model = UserModel()
    private val manager = ThinClientUserManager(object : Project {})

    private fun user(id: String, name: String) = RdUserModel(RdUserId(id), name, 0)

    /**
     * Collects every value fired later on signal; its lifetime is never terminated, so the handler
     * stays for the rest of the test.
     */
    private fun <T> record(signal: Signal<T>) = ArrayList<T>().also { sent -> signal.advise(Lifetime()) { sent += it } }

    @Before
    fun bind() {
        // Set before binding so that the user with id "me" becomes manager.me.
        ClientId.current = ClientId("me")
        Notification.shown.clear()
        manager.bindWithModel(model)
        for (user in listOf(host, ann, mine)) {
            // Each user's properties go in before the user itself, with connected already true,
            // which connectedFollowsModel expects right after setup.
            model.userProperties[user.userId] = RdUserProperties(Property(true))
            model.users[user.userId] = user
        }
    }

    @After
    fun reset() {
        FrontendProcessInfo.isController = false
        // The unattended session lives on a singleton, so it must be cleared or it would carry
        // into the next case.
        ThinClientUnattendedHostControlHost.getInstance().session.value = null
    }

    @Test
    fun registersUsersAndMe() {
        // Replacing Ann removes and re-adds her key, so she moves behind Me. Her new name holds a
        // bell and a newline, yet the manager must list her as plain "Ann", so these control
        // characters have to be dropped.
        model.users[ann.userId] = ann.copy(name = "A\u0007n\nn")
        model.users.remove(host.userId)
        assertEquals(listOf("Me", "Ann"), manager.users.map { it.name })
        assertEquals(mine, manager.me.value)
    }

    @Test
    fun connectedFollowsModel() {
        // single throws unless Ann has exactly one connectable entry.
        val connected = manager.connectableUsers.single { it.user == ann }.connected
        assertTrue(connected.value)
        // Turning the model's connected flag off must reach the connectable user's own property.
        model.userProperties.getValue(ann.userId).connected.value = false
        assertFalse(connected.value)
    }

    @Test
    fun followersFillListAndUnknownOneIsError() {
        model.followers.add(ann.userId)
        assertEquals(listOf(ann), manager.followersList)
        model.followers.remove(ann.userId)
        assertTrue(manager.followersList.isEmpty())
        // A follower id with no user in the model must throw; any Exception passes.
        assertThrows(Exception::class.java) { model.followers.add(RdUserId("nobody")) }
    }

    @Test
    fun startAndStopFollowing() {
        manager.startFollowing(host)
        assertEquals(host.userId, model.follow.value)
        assertEquals(host, manager.lead.value)
        // After stopping, both the model's follow and the lead are null, but recentLead still
        // holds the host.
        manager.stopFollowing()
        assertNull(model.follow.value)
        assertNull(manager.lead.value)
        assertEquals(host, manager.recentLead.value)
    }

    @Test
    fun followRequests() {
        // A request that is not forced must not follow until the Follow action on its notification
        // is run.
        model.followingRequest.fire(RdUserFollowingRequest(host.userId, false))
        assertNull(model.follow.value)
        Notification.shown.single().actions.single { it.templateText == "Follow" }.actionPerformed(AnActionEvent())
        assertEquals(host.userId, model.follow.value)

        // A forced request switches to Ann at once and adds a second notification.
        model.followingRequest.fire(RdUserFollowingRequest(ann.userId, true))
        assertEquals(ann.userId, model.follow.value)
        assertEquals(2, Notification.shown.size)

        // A request this client sends itself goes out on the same signal but must not add a third
        // notification.
        val sent = record(model.followingRequest)
        manager.requestFollowing(host, false)
        assertEquals(listOf(RdUserFollowingRequest(host.userId, false)), sent)
        assertEquals(2, Notification.shown.size)
    }

    @Test
    fun stopFollowingRequests() {
        manager.startFollowing(host)
        // A stop request naming me ends the following and shows one notification; one naming
        // another user must throw.
        model.stopFollowingRequest.fire(mine.userId)
        assertNull(manager.lead.value)
        assertEquals(1, Notification.shown.size)
        assertThrows(Exception::class.java) { model.stopFollowingRequest.fire(ann.userId) }

        val sent = record(model.stopFollowingRequest)
        manager.requestStopFollowing(ann)
        assertEquals(listOf(ann.userId), sent)
    }

    @Test
    fun retargetNamesBothUsers() {
        model.followingRetarget.fire(RdUserFollowingRetarget(host, ann))
        // content is also passed as the failure message, so a failing run shows the text that was
        // built.
        val content = Notification.shown.single().content
        assertTrue(content, "Host" in content && "Ann" in content)
    }

    @Test
    fun jumpToAndLookups() {
        val jumps = record(model.jumpTo)
        manager.jumpTo(ann)
        assertEquals(listOf(ann.userId), jumps)
        assertEquals(ann, manager.getUserById(ann.userId))
        // assertSame requires the very properties object from the model, not a copy.
        assertSame(model.userProperties[ann.userId], manager.getUserProperties(ann))
    }

    @Test
    fun userActions() {
        val jumps = record(model.jumpTo)
        // Runs Jump and then Follow for Ann: exactly one jump is fired and follow becomes Ann's
        // id.
        manager.createUserActions(ann).forEach { it.actionPerformed(AnActionEvent()) }
        assertEquals(listOf(ann.userId), jumps)
        assertEquals(ann.userId, model.follow.value)

        // As controller with no unattended session open, no actions are offered.
        FrontendProcessInfo.isController = true
        assertTrue(manager.createUserActions(ann).isEmpty())

        val session = RdUnattendedHostSession()
        ThinClientUnattendedHostControlHost.getInstance().session.value =
            UnattendedHostControlSession(RdUnattendedHostModel().apply { this.session.value = session })
        // With a session open, the host still gets no actions.
        assertTrue(manager.createUserActions(host).isEmpty())
        val kicks = record(session.kick)
        val actions = manager.createUserActions(ann)
        // For Ann the list starts with a Separator, and the action at index 1 must fire Ann's id
        // on the session's kick signal.
        assertTrue(actions[0] is Separator)
        actions[1].actionPerformed(AnActionEvent())
        assertEquals(listOf(ann.userId), kicks)
    }

    @Test
    fun sessionEnabledOnUiThread() {
        // An empty invokeAndWait returns only after the UI tasks queued before it have run, so
        // work the manager queued on binding is done.
        EventQueue.invokeAndWait {}
        assertTrue(manager.sessionEnabledProperty.value)
    }
}
