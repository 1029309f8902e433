/*
 * One business transaction's amount, fee, currency, status, counterparty and creation time.
 */
package com.velsarel.wallet

data class BusinessActivity(
    val id: String, val status: String, val amount: Double,
    val fee: Double, val currency: String, val createdAt: String, val counterparty: String,
)
