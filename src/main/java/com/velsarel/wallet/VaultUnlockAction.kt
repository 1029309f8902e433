/*
 * Sends an unlock action for a vault without a body argument and returns the API's vault.
 */
package com.velsarel.wallet

suspend fun vaultUnlockAction(
    store: Store,
    v: Vault,
): Vault = store.api.vaultAction(v.id, "unlock")
