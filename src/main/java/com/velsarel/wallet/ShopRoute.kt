/*
 * Turns a shop path into the marketplace back stack to open, base screen first, using the
 * destinations declared here.
 */
package com.velsarel.wallet

/** Marketplace navigation routes. */
sealed interface ShopRoute {
    data class Product(val id: Int) : ShopRoute
    data class Store(val handle: String) : ShopRoute
    data class Category(val id: String) : ShopRoute
    data object Cart : ShopRoute
    data object Checkout : ShopRoute
    data object Orders : ShopRoute
    data class Order(val id: Int) : ShopRoute
    data object Inbox : ShopRoute

    companion object {
        /** Maps a shop path to a back stack, base-first; unknown or malformed
         *  paths give an empty list. */
        fun from(start: String): List<ShopRoute> = when {
            // A non-numeric id gives no route: "product/12" yields [Product(12)], "product/x"
            // yields [].
            start.startsWith("product/") ->
                start.substringAfter('/').toIntOrNull()?.let { listOf(Product(it)) } ?: emptyList()
            // Everything after the first slash is kept unchanged, so "store/a/b" gives handle
            // "a/b".
            start.startsWith("store/") -> listOf(Store(start.substringAfter('/')))
            start.startsWith("category/") -> listOf(Category(start.substringAfter('/')))
            // Orders sits beneath Order, so going back lands on the list; "order/x" still opens
            // Orders alone.
            start.startsWith("order/") ->
                start.substringAfter('/').toIntOrNull()?.let { listOf(Orders, Order(it)) } ?: listOf(Orders)
            start == "orders" -> listOf(Orders)
            start == "inbox" -> listOf(Inbox)
            else -> emptyList()
        }
    }
}
