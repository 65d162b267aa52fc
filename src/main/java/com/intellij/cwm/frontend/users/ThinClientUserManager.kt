/*
 * Mirrors a shared UserModel into the guest-side UserManager state and writes the guest's own
 * following choices back to it. bindWithModel subscribes to the model's users, followers, follow
 * target, following and stop-following requests and retargets, and feeds them into registered
 * users, followersList and leadProperty. The other methods read or write the same model, so
 * bindWithModel must run before any of them. Requests fired from this side are wrapped in
 * UserRequestFollowingCookie.using, so this class's own handlers can skip them through
 * isLocalChange. Log and error text comes from a companion string table that is decoded on first
 * use and cached per slot.
 */
package com.intellij.cwm.frontend.users

import com.intellij.cwm.frontend.notifications.GuestNotifications
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.cwm.plugin.common.users.UserNotifications
import com.intellij.cwm.plugin.common.users.UserRequestFollowingCookie
import com.intellij.cwm.plugin.common.users.isHost
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.project.Project
import com.intellij.platform.frontend.split.FrontendProcessInfo
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.RdUserFollowingRequest
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.model.RdUserProperties
import com.jetbrains.codeWithMe.model.UserModel
import com.jetbrains.rd.platform.RdConstants
import com.jetbrains.rd.util.addUnique
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.flowInto

/**
 *  Guest side [UserManager].
 */
internal class ThinClientUserManager(project: Project) : UserManager(project) {
    companion object {
        private val logger = Logger.getInstance(ThinClientUserManager::class.java)

        /**
         * Filled once when the class initializes; decodedStrings caches decoded text under the
         * same slot index, and both arrays have 31 slots.
         */
        private val encodedStrings: Array<String?> = unpackStrings()
        private val decodedStrings = arrayOfNulls<String>(31)

        /**
         * The second block starts at the index where the first one stopped, so slots are numbered
         * consecutively across both blocks.
         */
        private fun unpackStrings(): Array<String?> {
            val strings = arrayOfNulls<String>(31)
            // Two blocks of length-prefixed chunks; the first chunk of each block has a fixed length
            val count = unpackBlock("", 7, 20, strings, 0)
            unpackBlock("", 8, 107, strings, count)
            return strings
        }

        /**
         * Reads chunks from packed: the first chunk is firstLength chars long, and each later
         * chunk is preceded by one char whose code is that chunk's length. Every char is XORed
         * with blockKey xor a mask chosen by its position, then the chunk is interned into
         * strings. Returns the next free index.
         */
        private fun unpackBlock(packed: String, firstLength: Int, blockKey: Int, strings: Array<String?>, start: Int): Int {
            if (packed.isEmpty()) return start
            var count = start
            var offset = 0
            var length = firstLength
            while (true) {
                val chars = packed.substring(offset, offset + length).toCharArray()
                for (pos in chars.indices) {
                    // The mask repeats every 7 chars, so position 7 uses the same mask as position
                    // 0, and position 8 the same as position 1.
                    val mask = when (pos % 7) {
                        0 -> 63; 1 -> 100; 2 -> 95; 3 -> 6; 4 -> 40; 5 -> 59; else -> 8
                    }
                    chars[pos] = (chars[pos].code xor (blockKey xor mask)).toChar()
                }
                strings[count++] = String(chars).intern()
                offset += length
                // The loop ends only when offset reaches the end of packed; a length char pointing
                // past the end makes substring throw.
                if (offset >= packed.length) return count
                length = packed[offset].code
                offset++
            }
        }

        /**
         * Lookup from a char's low byte to the offset that decodeString subtracts from its
         * starting keys; any value not listed falls to the else branch.
         */
        private fun keyOffset(value: Int): Int = when (value) {
            0 -> 246; 1 -> 73; 2 -> 162; 3 -> 75; 4 -> 43; 5 -> 124; 6 -> 18; 7 -> 230; 8 -> 203; 9 -> 226
            10 -> 46; 11 -> 109; 12 -> 13; 13 -> 146; 14 -> 0; 15 -> 197; 16 -> 135; 17 -> 19; 18 -> 91; 19 -> 185
            20 -> 110; 21 -> 93; 22 -> 118; 23 -> 161; 24 -> 25; 25 -> 106; 26 -> 57; 27 -> 141; 28 -> 56; 29 -> 2
            30 -> 132; 31 -> 157; 32 -> 21; 33 -> 92; 34 -> 72; 35 -> 223; 36 -> 14; 37 -> 221; 38 -> 51; 39 -> 87
            40 -> 31; 41 -> 215; 42 -> 47; 43 -> 6; 44 -> 108; 45 -> 160; 46 -> 153; 47 -> 143; 48 -> 242; 49 -> 220
            50 -> 89; 51 -> 50; 52 -> 158; 53 -> 122; 54 -> 38; 55 -> 255; 56 -> 126; 57 -> 211; 58 -> 23; 59 -> 180
            60 -> 80; 61 -> 159; 62 -> 199; 63 -> 218; 64 -> 200; 65 -> 179; 66 -> 237; 67 -> 24; 68 -> 228; 69 -> 137
            70 -> 120; 71 -> 175; 72 -> 129; 73 -> 164; 74 -> 127; 75 -> 22; 76 -> 8; 77 -> 225; 78 -> 79; 79 -> 213
            80 -> 113; 81 -> 173; 82 -> 66; 83 -> 1; 84 -> 190; 85 -> 171; 86 -> 219; 87 -> 155; 88 -> 154; 89 -> 121
            90 -> 84; 91 -> 70; 92 -> 67; 93 -> 191; 94 -> 26; 95 -> 117; 96 -> 212; 97 -> 74; 98 -> 182; 99 -> 40
            100 -> 178; 101 -> 82; 102 -> 4; 103 -> 147; 104 -> 232; 105 -> 102; 106 -> 62; 107 -> 193; 108 -> 241; 109 -> 133
            110 -> 217; 111 -> 240; 112 -> 101; 113 -> 222; 114 -> 54; 115 -> 116; 116 -> 119; 117 -> 111; 118 -> 49; 119 -> 198
            120 -> 144; 121 -> 192; 122 -> 76; 123 -> 183; 124 -> 194; 125 -> 167; 126 -> 69; 127 -> 86; 128 -> 174; 129 -> 150
            130 -> 9; 131 -> 189; 132 -> 248; 133 -> 41; 134 -> 29; 135 -> 252; 136 -> 238; 137 -> 151; 138 -> 125; 139 -> 216
            140 -> 195; 141 -> 34; 142 -> 172; 143 -> 239; 144 -> 166; 145 -> 58; 146 -> 247; 147 -> 231; 148 -> 78; 149 -> 205
            150 -> 53; 151 -> 201; 152 -> 244; 153 -> 142; 154 -> 17; 155 -> 81; 156 -> 97; 157 -> 249; 158 -> 55; 159 -> 10
            160 -> 170; 161 -> 95; 162 -> 100; 163 -> 94; 164 -> 131; 165 -> 5; 166 -> 169; 167 -> 134; 168 -> 88; 169 -> 188
            170 -> 105; 171 -> 145; 172 -> 184; 173 -> 65; 174 -> 235; 175 -> 71; 176 -> 44; 177 -> 163; 178 -> 48; 179 -> 112
            180 -> 187; 181 -> 245; 182 -> 207; 183 -> 30; 184 -> 36; 185 -> 96; 186 -> 37; 187 -> 196; 188 -> 90; 189 -> 234
            190 -> 254; 191 -> 236; 192 -> 210; 193 -> 63; 194 -> 214; 195 -> 107; 196 -> 104; 197 -> 60; 198 -> 186; 199 -> 98
            200 -> 32; 201 -> 156; 202 -> 128; 203 -> 209; 204 -> 20; 205 -> 27; 206 -> 208; 207 -> 253; 208 -> 115; 209 -> 85
            210 -> 233; 211 -> 52; 212 -> 149; 213 -> 148; 214 -> 227; 215 -> 123; 216 -> 83; 217 -> 35; 218 -> 251; 219 -> 204
            220 -> 103; 221 -> 130; 222 -> 181; 223 -> 45; 224 -> 177; 225 -> 176; 226 -> 99; 227 -> 168; 228 -> 136; 229 -> 15
            230 -> 152; 231 -> 138; 232 -> 229; 233 -> 77; 234 -> 28; 235 -> 59; 236 -> 42; 237 -> 114; 238 -> 11; 239 -> 206
            240 -> 224; 241 -> 12; 242 -> 61; 243 -> 33; 244 -> 3; 245 -> 140; 246 -> 64; 247 -> 202; 248 -> 250; 249 -> 165
            250 -> 16; 251 -> 68; 252 -> 139; 253 -> 7; 254 -> 243
            else -> 39
        }

        /**
         * The slot comes from key xor id xor a constant, masked to 16 bits, and must land in 0..30
         * or the array access throws. A cached result is returned before seed is used at all.
         * Otherwise the low byte of the first char selects an offset, and two 8-bit keys are taken
         * from the low and high bytes of seed xor key minus that offset. For example, a low byte
         * of 30 with offset 200 gives -170, which wraps to 86.
         */
        private fun decodeString(id: Int, seed: Int, key: Int): String {
            val slot = (key xor id xor 1384) and 65535
            decodedStrings[slot]?.let { return it }
            val charArray = encodedStrings[slot]!!.toCharArray()
            val offset = keyOffset(charArray[0].code and 255)
            var evenKey = ((seed xor key) and 255) - offset
            if (evenKey < 0) evenKey += 256
            var oddKey = (((seed xor key) and 65535) ushr 8) - offset
            if (oddKey < 0) oddKey += 256

            // Even and odd positions run separate key streams, so each decoded char depends on all
            // earlier chars of the same parity.
            for (pos in charArray.indices) {
                if (pos % 2 == 0) {
                    charArray[pos] = (charArray[pos].code xor evenKey).toChar()
                    // Rotates the 8-bit key left by 5 and then mixes in the char just decoded; for
                    // example, key 1 becomes 32 before the XOR.
                    evenKey = (evenKey shl 5 or (evenKey ushr 3) xor charArray[pos].code) and 255
                } else {
                    charArray[pos] = (charArray[pos].code xor oddKey).toChar()
                    oddKey = (oddKey shl 5 or (oddKey ushr 3) xor charArray[pos].code) and 255
                }
            }

            // Later calls that reach this slot reuse the cached text, whatever seed and key they
            // pass.
            return String(charArray).intern().also { decodedStrings[slot] = it }
        }
    }


    /**
     * False in the controller process, so Code With Me actions are offered only to other frontend
     * processes.
     */
    override val cwmActionsAllowed: Boolean
        get() = !FrontendProcessInfo.isController

    /**
     * Assigned only by bindWithModel; any member that reads it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var model: UserModel

    internal fun bindWithModel(userModel: UserModel) {
        this.model = userModel
        // For each connectable user, this streams the model's connected flag into the entry for as
        // long as the entry lives. If the model has no properties for that id when the entry
        // appears, the entry is skipped and is not checked again.
        connectableUsers.view(serviceLifetime) { connectableUserLt, _, connectableUser ->
            val properties = model.userProperties[connectableUser.user.userId] ?: return@view
            properties.connected.flowInto(connectableUserLt, connectableUser.connected)
        }

        // Each model user is registered under the entry's lifetime with its name sanitized, so
        // removing the user from the model ends that registration.
        model.users.view(serviceLifetime) { lt, _, rdUser -> registerUser(lt, rdUser.sanitizeUser()) }

        // Follower ids must already exist in users, or error throws inside the handler. addUnique
        // ties the list entry to lt, so the entry leaves followersList when the id leaves
        // followers.
        model.followers.view(serviceLifetime) { lt, _, userId ->
            val key = 65402990963660L.toInt()
            (model.users[userId] ?: error(decodeString(-771019093, 771003850, key) + userId + decodeString(-771019084, 771024352, key))).let { user ->
                logger.debug { decodeString(-771019083, 771003877, key) + user.userId.clientIdValue + decodeString(-771019082, 771017952, key) + user.name }
                followersList.addUnique(lt, user)
            }
        }

        // A null value means this guest follows no one; this is logged separately from a concrete
        // id.
        model.follow.advise(serviceLifetime) { userId ->
            val key = 5855899809648L.toInt()
            userId?.let { logger.debug { decodeString(1859383820, -1859362736, key) + userId } } ?: logger.debug { decodeString(1859383819, 1859374234, key) }

            if (userId != null) {
                // Resolves to null if the id is missing from users, which leaves leadProperty
                // empty even though follow is set.
                leadProperty.value = model.users[userId]
            } else {
                leadProperty.value = null
            }
        }

        // Requests fired by requestFollowing on this side run inside the cookie and are ignored
        // here, so the guest never prompts itself.
        model.followingRequest.advise(serviceLifetime) { request ->
            if (UserRequestFollowingCookie.isLocalChange) return@advise

            val key = 114750146879112L.toInt()
            val requestedUser = model.users[request.userId] ?: error(decodeString(1505631222, 1505645293, key) + request.userId + decodeString(1505631223, 1505646071, key))
            logger.debug { decodeString(1505631224, -1505653939, key) + requestedUser.userId.clientIdValue + decodeString(1505631225, -1505624847, key) + requestedUser.name }

            // startFollowing is passed to the notification as the callback, and the notification
            // decides when it runs.
            UserNotifications.askForFollowOtherUser(project, requestedUser, request.force) {
                startFollowing(requestedUser)
            }
        }

        // Local stop requests are ignored the same way. A remote stop must target this guest's own
        // id, otherwise check throws IllegalStateException, and it takes effect only while a lead
        // is set.
        model.stopFollowingRequest.advise(serviceLifetime) { userId ->
            if (UserRequestFollowingCookie.isLocalChange) return@advise
            val key = 17182235500711L.toInt()
            check(userId == me.value?.userId) { decodeString(-1928649260, 1928635550, key) }

            if (lead.value != null) {
                logger.debug { decodeString(-1928649261, 1928641499, key) }

                stopFollowing()
                GuestNotifications.showFollowingStoppedNotification(project)
            }
        }

        model.followingRetarget.advise(serviceLifetime) { retarget ->
            UserNotifications.showFollowingRetargetNotification(project, retarget.fromUser, retarget.toUser)
        }

        // Deferred with invokeLater, so the session is marked enabled only after every
        // subscription above is in place.
        application.invokeLater {
            sessionEnabledProperty.set(true)
        }
    }

    /**
     * Rebuilds the user with the same userId and colorBucket and a name stripped of every match of
     * the disallowed-characters regex.
     */
    private fun RdUserModel.sanitizeUser(): RdUserModel {
        return RdUserModel(
                userId,
                name.replace(RdConstants.notAllowedNameCharactersRegex, ""),
                colorBucket
        )
    }

    override fun jumpTo(user: RdUserModel) {
        logger.debug { decodeString(1281153445, 1281130986, 13912680225992L.toInt()) + user.userId }
        // Sends only the id; the receiving side resolves the user.
        model.jumpTo.fire(user.userId)
    }

    /**
     * Looks up the id whose value equals user. With no match or with several matches, singleOrNull
     * returns null, which clears follow. recentLead then snapshots lead as it stands after the
     * write.
     */
    override fun startFollowing(user: RdUserModel) {
        model.follow.value = model.users.entries.singleOrNull { it.value == user }?.key
        recentLead = Property(lead.value)
    }

    /**
     * Snapshots lead before follow is cleared, so recentLead keeps the user who was just left.
     */
    fun stopFollowing() {
        val previousLead = Property(lead.value)
        model.follow.value = null
        recentLead = previousLead
    }

    /**
     * The cookie marks the fire as a local change, so the followingRequest handler in
     * bindWithModel returns early for it.
     */
    fun requestFollowing(user: RdUserModel, force: Boolean) {
        UserRequestFollowingCookie.using {
            model.followingRequest.fire(RdUserFollowingRequest(user.userId, force))
        }
    }

    /**
     * Uses the same cookie, so the stopFollowingRequest handler skips its own request and its
     * identity check does not run.
     */
    fun requestStopFollowing(user: RdUserModel) {
        UserRequestFollowingCookie.using {
            model.stopFollowingRequest.fire(user.userId)
        }
    }

    fun getUserById(id: RdUserId): RdUserModel? {
        return model.users[id]
    }

    override fun getUserProperties(user: RdUserModel): RdUserProperties? {
        return model.userProperties[user.userId]
    }

    override fun createUserActions(user: RdUserModel): List<AnAction> {
        // the kick action is offered only for non-host users during an unattended host session
        val remoteControlSession = ThinClientUnattendedHostControlHost.getInstance().session.value
        val session = remoteControlSession?.model?.session?.value
        // Without an active unattended session, or for the host, the base list is returned
        // unchanged; otherwise a separator and the kick action are appended.
        if (session == null || user.isHost()) {
            return super.createUserActions(user)
        }

        return super.createUserActions(user) + listOf(
            Separator(), createKickAction(session, user)
        )
    }
}
