package com.velsarel.wallet

/** Retry probe for loans: a plain GET of `api/v1/loans`. */
suspend fun Store.checkLoansService(): Boolean = api.answers("api/v1/loans")
