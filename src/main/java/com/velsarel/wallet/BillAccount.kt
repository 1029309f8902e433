package com.velsarel.wallet

/**
 * The customer account behind a bill account number. [customerName] may be null.
 */
data class BillAccount(val account: String, val customerName: String?)
