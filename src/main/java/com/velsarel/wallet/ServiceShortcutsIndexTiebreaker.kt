/*
 * Wraps another service comparator and breaks its ties by original list index.
 */
package com.velsarel.wallet

import kotlin.collections.IndexedValue

class ServiceShortcutsIndexTiebreaker(private val comparator: Comparator<IndexedValue<Service>>) : Comparator<IndexedValue<Service>> {
    override fun compare(a: IndexedValue<Service>, b: IndexedValue<Service>): Int {
        val compare = comparator.compare(a, b)
        // Two services both counted 3, at indices 2 and 5, stay in the order 2 then 5.
        return if (compare != 0) compare else a.index.compareTo(b.index)
    }
}
