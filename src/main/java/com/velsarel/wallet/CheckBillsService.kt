package com.velsarel.wallet

/** Retry probe for bills: reads the billers list. */
suspend fun Store.checkBillsService(): Boolean = api.answers("api/v1/bills", "billers")
