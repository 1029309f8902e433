/*
 * Maps an index to contentType(items[i]); an index outside items throws.
 */
package com.velsarel.wallet

internal class SoloTaskListContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
