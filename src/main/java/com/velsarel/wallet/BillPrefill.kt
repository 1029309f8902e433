package com.velsarel.wallet

/**
 * Values to pre-fill the bill payment flow with: `billerId` selects the biller; `account` and
 * `amount` pre-fill their inputs when present.
 */
data class BillPrefill(val billerId: String, val account: String?, val amount: String?)
