/*
 * Key function that ignores its item and returns null for every input.
 */
package com.velsarel.wallet

class NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
