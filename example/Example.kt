/*
 * Runs a user manager against a hand-filled model outside the IDE. It makes one id per argument,
 * with the host's fixed id for the first and "guest" plus the index for the rest, and acts as the
 * last. It then binds a ThinClientUserManager to a fresh UserModel, adds each user, and prints the
 * users and me that the manager ends up with.
 */
import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.frontend.users.ThinClientUserManager
import com.intellij.cwm.plugin.common.users.HOST_CLIENT_ID
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.model.RdUserProperties
import com.jetbrains.codeWithMe.model.UserModel
import com.jetbrains.rd.util.reactive.Property

/**
 *  Does the IDE's and the session host's part: the first name is the host, the last is this client.
 */
fun main(args: Array<String>) {
    require(args.isNotEmpty()) { "usage: HOST [GUEST...] ME" }
    // With the arguments Ann Bob Cy, the ids are host, guest1 and guest2, and this client is
    // guest2; with a single argument that one name is both the host and me.
    val ids = args.indices.map { RdUserId(if (it == 0) HOST_CLIENT_ID else "guest$it") }
    // Set before binding, since UserManager.registerUser picks me by comparing each user's id with
    // ClientId.current.
    ClientId.current = ClientId(ids.last().clientIdValue)

    val manager = ThinClientUserManager(object : Project {})
    val model = UserModel()
    manager.bindWithModel(model)
    args.forEachIndexed { index, name ->
        model.userProperties[ids[index]] = RdUserProperties(Property(true))
        model.users[ids[index]] = RdUserModel(ids[index], name, index)
    }

    println("users: " + manager.users.joinToString { it.name })
    println("me: " + manager.me.value?.name)
}
