package com.velsarel.wallet

/** Retry probe for the safe overview: a plain GET of `api/v1/safe`. */
suspend fun Store.checkSafeService(): Boolean = api.answers("api/v1/safe")
