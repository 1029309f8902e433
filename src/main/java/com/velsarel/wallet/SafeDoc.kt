package com.velsarel.wallet

/** A document inside the Safe vault. */
data class SafeDoc(
    val id: String,
    val kind: String,
    val label: String?,
    val number: String?,
    val expiresOn: String?,
    val mime: String,
)
