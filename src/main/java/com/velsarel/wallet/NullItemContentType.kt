package com.velsarel.wallet

/** Default content type for list items: always null. */
object NullItemContentType : (Any?) -> Void? {
    /**
     * The argument is ignored, so every item gets the same type.
     */
    override fun invoke(item: Any?): Void? = null
}
