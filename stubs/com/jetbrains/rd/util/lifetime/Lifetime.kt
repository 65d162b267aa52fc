// Stand-in for the reactive protocol library's Lifetime.
package com.jetbrains.rd.util.lifetime

/**
 * Termination actions run in reverse order with no locking, unlike rd's thread-safe lifetimes.
 */
class Lifetime {
    private val actions = ArrayList<() -> Unit>()
    private var terminated = false

    fun onTermination(action: () -> Unit) {
        if (terminated) action() else actions += action
    }

    fun createNested(): Lifetime = Lifetime().also { nested -> onTermination { nested.terminate() } }

    fun terminate() {
        if (terminated) return
        terminated = true
        actions.asReversed().forEach { it() }
        actions.clear()
    }
}
