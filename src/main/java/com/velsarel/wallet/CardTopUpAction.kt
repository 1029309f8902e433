/*
 * Packs a coroutine scope, the store, a nullable amount, a context and several UI state holders
 * into a no-argument callable, so moveMoneyAction24 can be run with them later.
 */
package com.velsarel.wallet

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class CardTopUpAction(private val amount: Double?, private val scope: CoroutineScope, private val store: Store, private val charge: String, private val context: Context, private val busy: MutableState<Boolean>, private val failure: MutableState<String?>, private val intoUsd: MutableState<Boolean>, private val serverCredit: MutableState<Double?>, private val waitingFor: MutableState<String?>) : () -> Any? {
  /**
   * Each call passes the stored arguments unchanged and in the same order, including a null
   * amount, and returns moveMoneyAction24's result.
   */
  override fun invoke() = moveMoneyAction24(amount, scope, store, charge, context, busy, failure, intoUsd, serverCredit, waitingFor)
}
