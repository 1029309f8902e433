package com.velsarel.wallet

/** Default content type for list items: always null. */
object NullItemLambda : (Any?) -> Void? {
    /**
     * The argument is ignored, so every item gets the same type.
     */
    override fun invoke(p1: Any?): Void? = null
}
