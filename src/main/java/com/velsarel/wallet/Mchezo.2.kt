/*
 * Fetches the user's circles once, keeps the first whose status is "active", and shows it as a
 * tappable dark card with its name, a summary line from homeMchezoLine and a round progress bar.
 * Tapping opens the Mchezo sheet for that circle's id.
 */
package com.velsarel.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Home card for the user's active circle; draws nothing until one has loaded.
@Composable
fun HomeMchezoCard(store: Store, open: (Sheet) -> Unit) {
    var circle by remember { mutableStateOf<Circle?>(null) }
    // Runs once when the card enters composition; a failed fetch or a list with no "active" circle
    // leaves circle null, so the card stays hidden.
    LaunchedEffect(Unit) { circle = runCatching { store.api.circles() }.getOrNull()?.firstOrNull { it.status == "active" } }
    // Returning early from the composable emits nothing, and c gives the click handler a non-null
    // circle.
    val c = circle ?: return
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(Color(0xFF111111))
            .press(Sw.t("Your Mchezo"), scale = 0.98f, onClick = { open(Sheet.Mchezo(circleId = c.id)) })
            .padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Row(verticalAlignment = Alignment.Bottom) {
            // The weight lets the headline fill the leftover width, pushing the circle name to the
            // right edge.
            Headline(Sw.t("Your Mchezo"), 24, Modifier.weight(1f), Palette.green)
            T(c.name, 13, FontWeight.Medium, Color.White.copy(alpha = 0.75f), maxLines = 1)
        }
        T(homeMchezoLine(c), 15, FontWeight.Medium, Color.White)
        Box(Modifier.fillMaxWidth().height(8.dp).clip(RoundedCornerShape(4.dp)).background(Color.White.copy(alpha = 0.2f))) {
            // Share of rounds completed, capped at a full bar
            val f = (c.round.toFloat() / c.rounds.coerceAtLeast(1)).coerceAtMost(1f)
            // Example: round 3 of 10 gives 0.3 of the width; with rounds 0 the divisor becomes 1,
            // so round 2 gives 2, which is capped to a full bar.
            Box(Modifier.fillMaxWidth(f).height(8.dp).clip(RoundedCornerShape(4.dp)).background(Palette.green))
        }
    }
}
