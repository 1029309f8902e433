/*
 * Immutable value holding one QR collection's reference, account, image, amount and expiry.
 */
package com.velsarel.wallet

data class QrCollection(
    val reference: String,
    val accountRef: String,
    val qrPng: String,
    val amount: Long,
    val expiresAt: String,
)
