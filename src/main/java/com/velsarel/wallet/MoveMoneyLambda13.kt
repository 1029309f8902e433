/*
 * Holds seven values, four of them state holders, as a no-argument callable; each invoke passes
 * them in order to moveMoneyAction13 and returns its result.
 */
package com.velsarel.wallet

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class MoveMoneyLambda13(private val scope: CoroutineScope, private val store: Store, private val text: String, private val amount: MutableState<String>, private val busy: MutableState<Boolean>, private val failure: MutableState<String?>, private val code: MutableState<String>) : () -> Any? {
  override fun invoke() = moveMoneyAction13(scope, store, text, amount, busy, failure, code)
}
