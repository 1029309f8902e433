package com.velsarel.wallet

/** Retry probe for pots: a plain GET of `api/v1/pots`. */
suspend fun Store.checkPotsService(): Boolean = api.answers("api/v1/pots")
