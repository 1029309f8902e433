package com.velsarel.wallet

/** Retry probe for tickets: reads the routes list. */
suspend fun Store.checkTicketsService(): Boolean = api.answers("api/v1/tickets", "routes")
