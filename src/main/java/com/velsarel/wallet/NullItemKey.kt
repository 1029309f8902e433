package com.velsarel.wallet

/**
 * Every item maps to a null key.
 */
class NullItemKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
