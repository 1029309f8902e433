/*
 * Gives the key for index i by passing items[i] to key.
 */
package com.velsarel.wallet

class ItemKeyByIndex(private val key:(Any?)->Any?,private val items:List<Any?>):(Int)->Any?{override fun invoke(i:Int):Any?=key(items[i])}
