/*
 * Settings that soloSettings and soloSave return; gmail is null when the constructor omits it.
 */
package com.velsarel.wallet

data class SoloSettings(
    val whatsapp: Boolean,
    val whatsappAvailable: Boolean,
    val morningBrief: Boolean,
    val gmail: SoloGmail? = null,
)
