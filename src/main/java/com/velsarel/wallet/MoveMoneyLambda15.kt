/*
 * Captures fourteen values as a no-argument callable, among them a nullable Long, an enabled flag,
 * a Pesa.Rail, from and to strings, and five state holders.
 */
package com.velsarel.wallet

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class MoveMoneyLambda15(private val value: Long?, private val scope: CoroutineScope, private val enabled: Boolean, private val store: Store, private val text: String, private val rail: Pesa.Rail, private val from: String, private val to: String, private val amount: MutableState<String>, private val busy: MutableState<Boolean>, private val failure: MutableState<String?>, private val code: MutableState<String>, private val context: Context, private val needsCode: MutableState<Boolean>) : () -> Any? {
  /**
   * Forwards all fourteen values unchanged to moveMoneyAction15 and returns its result; the state
   * holders are passed by reference, so any change made to them is visible to whoever created this
   * callable.
   */
  override fun invoke() = moveMoneyAction15(value, scope, enabled, store, text, rail, from, to, amount, busy, failure, code, context, needsCode)
}
