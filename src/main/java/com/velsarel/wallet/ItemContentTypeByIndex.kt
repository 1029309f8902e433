/*
 * Gives the content type for index i by passing items[i] to contentType.
 */
package com.velsarel.wallet

class ItemContentTypeByIndex(private val contentType:(Any?)->Any?,private val items:List<Any?>):(Int)->Any?{override fun invoke(i:Int):Any?=contentType(items[i])}
