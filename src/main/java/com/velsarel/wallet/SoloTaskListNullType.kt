/*
 * A content-type function that ignores its item and always returns null.
 */
package com.velsarel.wallet

internal object SoloTaskListNullType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
