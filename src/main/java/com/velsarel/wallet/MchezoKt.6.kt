/*
 * Draws a fixed-width red card for one group-message packet in Compose. The content runs top to
 * bottom: a header row, an optional note, a line with the per-share amount and claim count, any
 * claimer names, and then a footer picked by the string in p.status. The card keeps no state of
 * its own. The caller supplies mine, the claiming id and onClaim, and the caller's claiming value
 * decides both whether the claim pill is enabled and which label it shows.
 */
package com.velsarel.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.filled.Email
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.velsarel.wallet.Sw.t

/**
 * The card background and the pill label's text both use this one value, so the label always
 * matches the card.
 */
private val packetRed = Color(0xFFC8102E)

// One packet in a conversation stream — its amounts, claimers and claim state.
@Composable
internal fun PacketCard(
    p: GroupMessage.Packet,
    mine: Boolean,
    claiming: String?,
    onClaim: () -> Unit,
) {
    val red = packetRed
    // Width is fixed at 240dp. clip comes before background so the red fill follows the rounded
    // corners, and padding comes after it so the 14dp inset stays red.
    Column(
        Modifier
            .width(240.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(red)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A null content description marks the icon as decorative.
            androidx.compose.material3.Icon(
                androidx.compose.material.icons.Icons.Filled.Email, null,
                Modifier.size(18.dp), Color.White,
            )
            T(
                "Red packet",
                size = 15, weight = FontWeight.Bold, color = Color.White,
            )
        }
        // A null note adds no child, so spacedBy leaves no empty gap.
        p.note?.let { T(it, size = 14, color = Color.White) }
        // The placeholders take, in order, the Pesa.money result, p.claimed and p.shares; with
        // claimed 2 and shares 5 the tail reads "2 of 5 claimed".
        T(
            t(
                "%s each · %d of %d claimed",
                com.velsarel.wallet.Pesa.money(p.share, p.currency),
                p.claimed, p.shares,
            ),
            size = 13, color = Color.White.copy(alpha = 0.9f),
        )
        // An empty list skips this line. Otherwise the names are comma-joined, for example a and b
        // become "a, b", and maxLines 3 caps long lists.
        if (p.claimers.isNotEmpty()) {
            T(
                p.claimers.joinToString(", "),
                size = 12, color = Color.White.copy(alpha = 0.85f), maxLines = 3,
            )
        }
        // Status is matched as plain strings. Any value besides these three falls to else, which
        // shows either the pending text or the claim pill.
        when (p.status) {
            "claimed" -> T(
                t("You got %s", com.velsarel.wallet.Pesa.money(p.share, p.currency)),
                size = 14, weight = FontWeight.SemiBold, color = Color.White,
            )
            "all_claimed" -> T(
                "All claimed",
                size = 14, weight = FontWeight.SemiBold, color = Color.White,
            )
            "expired" -> T(
                if (mine) "Expired · the rest is back in your wallet"
                else "Expired",
                size = 14, weight = FontWeight.SemiBold, color = Color.White,
            )
            else -> if (mine) {
                // The sender never gets a claim pill on their own packet.
                T(
                    "Open for 24 hours",
                    size = 13, color = Color.White.copy(alpha = 0.9f),
                )
            } else {
                // White pill; shows a busy label while this packet's claim is in flight.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 44.dp)
                        .clip(CircleShape)
                        .background(Color.White)
                        .press(
                            t("Claim"), enabled = claiming == null,
                            onClick = onClaim,
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    // claiming holds a single id, so only the matching packet shows the busy
                    // label. Every other pill keeps "Claim" but is passed enabled = false while
                    // any claim is pending.
                    T(
                        if (claiming == p.id) "Claiming…" else "Claim",
                        size = 15, weight = FontWeight.Bold, color = red,
                    )
                }
            }
        }
    }
}
