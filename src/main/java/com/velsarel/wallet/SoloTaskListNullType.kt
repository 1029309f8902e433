package com.velsarel.wallet

/**
 * Always returns null; the argument is ignored.
 */
internal object SoloTaskListNullType : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
