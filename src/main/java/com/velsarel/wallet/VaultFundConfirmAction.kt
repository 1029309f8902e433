/*
 * Bundles a vault funding sheet's state into a no-argument callback, so the sheet can pass one
 * object as its confirm action. Calling it hands every captured value, in constructor order, to
 * vaultFundSheetConfirm.
 */
package com.velsarel.wallet

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * The value field is the amount as it stood when the action was built, while the state holders are
 * passed on as holders.
 */
class VaultFundConfirmAction(
    private val busy: MutableState<Boolean>,
    private val store: Store,
    private val v: Vault,
    private val value: Long,
    private val mode: MutableIntState,
    private val scope: CoroutineScope,
    private val error: MutableState<String?>,
    private val amountText: MutableState<String>,
    private val close: () -> Unit,
    private val result: MutableState<Vault?>,
) : Function0<Unit> {
  /**
   * The arguments must stay in the order vaultFundSheetConfirm declares them.
   */
  override fun invoke(): Unit =
      vaultFundSheetConfirm(
          busy,
          store,
          v,
          value,
          mode,
          scope,
          error,
          amountText,
          close,
          result,
      )
}
