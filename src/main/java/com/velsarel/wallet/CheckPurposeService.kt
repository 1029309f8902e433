package com.velsarel.wallet

/** Retry probe for the purpose service. */
suspend fun Store.checkPurposeService(): Boolean = api.answers("api/v1/purpose")
