/*
 * Sends an add or take-out action for a vault, with the amount in a JSON body.
 */
package com.velsarel.wallet

import androidx.compose.runtime.MutableIntState
import org.json.JSONObject

suspend fun vaultFundSheetAction(
    store: Store,
    v: Vault,
    value: Long,
    mode: MutableIntState,
): Vault {
  // Mode 0 means add, and any other mode means take-out.
  val s = if (mode.intValue == 0) "add" else "take-out"
  val obj = JSONObject().put("amount", value)
  return store.api.vaultAction(v.id, s, obj)
}
