// Stand-in for the reactive protocol library's addUnique.
package com.jetbrains.rd.util

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.ViewableList

fun <T> ViewableList<T>.addUnique(lifetime: Lifetime, value: T) {
    if (value in this) return
    add(value)
    lifetime.onTermination { remove(value) }
}
