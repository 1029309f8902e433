package com.velsarel.wallet

/**
 * A message in a solo chat session, with the cards attached to it.
 */
data class SoloMessage(
    val id: String,
    val fromUser: Boolean,
    val text: String,
    val createdAt: String,
    val whatsapp: Boolean,
    val cards: List<SoloCard> = emptyList(),
    val clientId: String? = null,
    val local: Boolean = false,
    val failed: Boolean = false,
)
