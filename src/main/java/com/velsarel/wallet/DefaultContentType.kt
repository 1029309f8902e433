package com.velsarel.wallet

// Default content type for lazy list items: none.
object DefaultContentType:(Any?)->Any?{override fun invoke(item:Any?):Any?=null}
