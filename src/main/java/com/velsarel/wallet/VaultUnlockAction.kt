package com.velsarel.wallet

/**
 * Unlock passes no request body, unlike the lock and fund actions.
 */
suspend fun vaultUnlockAction(
    store: Store,
    v: Vault,
): Vault = vaultAction(store.api, v.id, "unlock")
