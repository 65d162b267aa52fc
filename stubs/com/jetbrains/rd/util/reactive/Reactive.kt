// Stand-in for the reactive protocol library's signals, properties and viewable collections.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime

class Signal<T> {
    private val handlers = ArrayList<(T) -> Unit>()

    fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
        handlers += handler
        lifetime.onTermination { handlers -= handler }
    }

    fun fire(value: T) = handlers.toList().forEach { it(value) }
}

class Property<T>(initial: T) {
    private val changes = Signal<T>()

    var value: T = initial
        set(value) {
            if (field == value) return
            field = value
            changes.fire(value)
        }

    fun set(value: T) {
        this.value = value
    }

    fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
        handler(value)
        changes.advise(lifetime, handler)
    }
}

fun <T> Property<T>.flowInto(lifetime: Lifetime, target: Property<T>) = advise(lifetime) { target.value = it }

/** Runs [handler] for each entry that [keys] holds now and for each that [added] tells of, in a lifetime that ends with the entry's or the view's. */
private fun <K, V> viewEntries(lifetime: Lifetime, added: Signal<K>, keys: Collection<K>, entry: (K) -> Pair<Lifetime, V>, handler: (Lifetime, K, V) -> Unit) {
    val run = { key: K ->
        val (entryLifetime, value) = entry(key)
        val nested = lifetime.createNested()
        entryLifetime.onTermination { nested.terminate() }
        handler(nested, key, value)
    }
    keys.toList().forEach(run)
    added.advise(lifetime, run)
}

class ViewableMap<K, V> private constructor(private val map: LinkedHashMap<K, V>) : Map<K, V> by map {
    constructor() : this(LinkedHashMap())

    private val lifetimes = HashMap<K, Lifetime>()
    private val added = Signal<K>()

    /**
     * Setting a key again ends its entry's lifetime and starts a new one even when the value is
     * equal, whereas rd's map leaves an equal value's entry alone.
     */
    operator fun set(key: K, value: V) {
        remove(key)
        map[key] = value
        lifetimes[key] = Lifetime()
        added.fire(key)
    }

    fun remove(key: K): V? = map.remove(key).also { lifetimes.remove(key)?.terminate() }

    fun view(lifetime: Lifetime, handler: (Lifetime, K, V) -> Unit) =
        viewEntries(lifetime, added, map.keys, { lifetimes.getValue(it) to map.getValue(it) }, handler)
}

class ViewableList<T> private constructor(private val list: ArrayList<T>) : List<T> by list {
    constructor() : this(ArrayList())

    private val lifetimes = ArrayList<Lifetime>()
    private val added = Signal<Int>()

    fun add(value: T): Boolean {
        list += value
        lifetimes += Lifetime()
        added.fire(list.lastIndex)
        return true
    }

    fun remove(value: T): Boolean {
        val index = list.indexOf(value)
        if (index < 0) return false
        list.removeAt(index)
        lifetimes.removeAt(index).terminate()
        return true
    }

    fun view(lifetime: Lifetime, handler: (Lifetime, Int, T) -> Unit) =
        viewEntries(lifetime, added, list.indices.toList(), { lifetimes[it] to list[it] }, handler)
}
