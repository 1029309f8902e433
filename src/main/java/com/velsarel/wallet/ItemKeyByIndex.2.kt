/*
 * Turns a per-item key function into a per-index one by reading items[index].
 */
package com.velsarel.wallet

class ItemKeyByIndex(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
