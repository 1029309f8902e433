/*
 * Locks a vault with the given body, then closes the lock chooser.
 */
package com.velsarel.wallet

import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun vaultLockAction(
    store: Store,
    v: Vault,
    body: JSONObject,
    choosingLock: MutableState<Boolean>,
): Vault {
  val out = store.api.vaultAction(v.id, "lock", body)
  // This line is not reached if the call throws, so the chooser stays open.
  choosingLock.value = false
  return out
}
