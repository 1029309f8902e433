/*
 * Sorts indexed services by descending usage count, treating a name missing from the map as zero.
 */
package com.velsarel.wallet

import kotlin.collections.IndexedValue

class ServiceShortcutsCountComparator(private val counts: Map<String, Int>) : Comparator<IndexedValue<Service>> {
    override fun compare(a: IndexedValue<Service>, b: IndexedValue<Service>): Int {
        return (counts[b.value.name] ?: 0).compareTo(counts[a.value.name] ?: 0)
    }
}
