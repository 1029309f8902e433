/*
 * Models each kind of card a Solo reply can carry; because the interface is sealed, an exhaustive
 * when over SoloCard must handle every variant.
 */
package com.velsarel.wallet

/** A card in a Solo reply. */
sealed interface SoloCard {
    data class Task(val taskId: String) : SoloCard

    data class Results(val items: List<SoloResult>) : SoloCard

    data class Web(val items: List<SoloWebItem>) : SoloCard

    /**
     * Unlike the list-holding variants, this card holds a single flow with string parameters, and
     * its detail may be null.
     */
    data class Action(
        val title: String,
        val detail: String?,
        val flow: SoloFlow,
        val params: Map<String, String>,
    ) : SoloCard

    data class Emails(val items: List<SoloEmail>) : SoloCard

    data class Places(val items: List<SoloItem>) : SoloCard

    data class Rides(val items: List<SoloItem>) : SoloCard
}
