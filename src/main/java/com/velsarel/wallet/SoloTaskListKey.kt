/*
 * Turns an item key function into an index-based one using items[i].
 */
package com.velsarel.wallet

internal class SoloTaskListKey(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
