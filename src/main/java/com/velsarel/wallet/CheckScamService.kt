package com.velsarel.wallet

/**
 * Retry probe for the scam service: looks up the `0000000000` probe number;
 * any non-null answer means the service is serving.
 */
suspend fun Store.checkScamService(): Boolean = api.scamReported("0000000000") != null
