/*
 * Models the users the host shares: maps from id to user and to properties, the ids of followers,
 * the id being followed, and signals for follow requests, stop requests, retargets and jumps. The
 * id, user, request and retarget types are data classes, so they compare by value, while
 * RdUserProperties compares by identity.
 */
package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.ViewableList
import com.jetbrains.rd.util.reactive.ViewableMap

data class RdUserId(val clientIdValue: String)

data class RdUserModel(val userId: RdUserId, val name: String, val colorBucket: Int)

class RdUserProperties(val connected: Property<Boolean>)

data class RdUserFollowingRequest(val userId: RdUserId, val force: Boolean)

data class RdUserFollowingRetarget(val fromUser: RdUserModel, val toUser: RdUserModel)

/**
 *  The session's users, as the host shares them with its guests.
 */
class UserModel {
    val users = ViewableMap<RdUserId, RdUserModel>()
    val userProperties = ViewableMap<RdUserId, RdUserProperties>()
    val followers = ViewableList<RdUserId>()
    /**
     * Null means this client follows nobody.
     */
    val follow = Property<RdUserId?>(null)
    val followingRequest = Signal<RdUserFollowingRequest>()
    val stopFollowingRequest = Signal<RdUserId>()
    val followingRetarget = Signal<RdUserFollowingRetarget>()
    val jumpTo = Signal<RdUserId>()
}

class RdUnattendedHostModel {
    val session = Property<RdUnattendedHostSession?>(null)
}

class RdUnattendedHostSession {
    val kick = Signal<RdUserId>()
}
