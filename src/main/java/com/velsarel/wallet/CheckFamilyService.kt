package com.velsarel.wallet

/** Retry probe for the family service. */
suspend fun Store.checkFamilyService(): Boolean = api.answers("api/v1/family")
