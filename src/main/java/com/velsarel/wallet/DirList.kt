package com.velsarel.wallet

/** One page cursor per directory key; pages fetched for any other key are ignored. */
data class DirList(
    val key: DirKey?,
    val items: List<Place>? = null,
    val next: String? = null,
    val error: String? = null,
    val attribution: String? = null,
) {
    fun start(k: DirKey) = DirList(k, attribution = attribution)

    fun accept(k: DirKey, cursor: String?, p: PlacePage): DirList =
        if (k != key) this else if (cursor == null) {
            // Only the first first-page reply is taken, so a repeat cannot replace pages already
            // appended.
            if (items != null) this else copy(items = p.items, next = p.next, error = null, attribution = p.attribution ?: attribution)
        } else {
            // a page must continue exactly where it was asked: matching key is not enough.
            if (items == null || cursor != next) this
            else {
                val seen = items.map { it.id }.toHashSet()
                // Items already loaded by id are dropped, so items a,b plus page b,c gives a,b,c.
                copy(items = items + p.items.filter { it.id !in seen }, next = p.next)
            }
        }

    /**
     * An error is only kept before the first page arrives; a failed later page leaves the loaded
     * list as it is.
     */
    fun fail(k: DirKey, message: String): DirList =
        if (k != key || items != null) this else copy(error = message)
}
