/*
 * Builds one Compose list card with a header row of an icon, a title with detail lines and a
 * right-aligned value pair, then stacks an optional progress bar, a colored note and
 * caller-supplied content below it with 12dp gaps.
 */
package com.velsarel.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// RowCard lays out an icon, a title block and a trailing value column, followed by an
// optional progress bar, a note line and the trailing content.
@Composable
internal fun RowCard(
    icon: ImageVector, iconTint: Color, iconBg: Float, title: String, details: List<String>,
    trailingLabel: String, trailingSub: String, note: String, trailingColor: Color = K.secondary,
    progress: Float? = null, trailing: @Composable () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth().kitCard().padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            StickerIcon(icon, iconTint, iconBg, size = 44)

            // Weight 1f gives this column all width left over after the icon and trailing column,
            // so long detail text wraps instead of pushing the values aside.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp)
            ) {
                T(title, size = 16, weight = FontWeight.SemiBold)
                // Each detail string gets its own line, capped at two; an empty list leaves only
                // the title.
                details.forEach { T(it, size = 13, color = K.secondary, maxLines = 2) }
            }

            // Unweighted, so it takes only the width its text needs.
            Column(
                horizontalAlignment = Alignment.End,
                verticalArrangement = Arrangement.spacedBy(3.dp)
            ) {
                T(trailingLabel, size = 17, weight = FontWeight.Bold)
                T(trailingSub, size = 12, color = K.secondary)
            }
        }

        // Null means no bar at all, not an empty track.
        if (progress != null) {
            LinearProgressIndicator(
                progress = { progress }, modifier = Modifier.fillMaxWidth(),
                color = Palette.green, trackColor = K.hairline,
            )
        }

        // trailingColor tints only this note, not the trailing label or sub-label.
        T(note, size = 13, color = trailingColor)
        // Caller content comes last and shares the card's 12dp spacing.
        trailing()
    }
}
