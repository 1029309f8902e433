/*
 * Refreshes store.kycCheck from the API; a failure or null result keeps the previous value.
 */
package com.velsarel.wallet

suspend fun loadKycCheck(store: Store) { runCatching { store.api.kycCheck() }.getOrNull()?.let { store.kycCheck = it } }
