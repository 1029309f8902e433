/*
 * Turns a per-item content-type function into a per-index one by reading items[index].
 */
package com.velsarel.wallet

class ItemContentTypeByIndex(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
