package com.velsarel.wallet

/**
 * Applies the content-type function to items[i]; an out-of-range index throws.
 */
class ItemContentTypeLambda(private val ct:(Any?)->Any?,private val items:List<Any?>):(Int)->Any?{override fun invoke(i:Int):Any?=ct(items[i])}
