/*
 * Draws a 44dp square day-step control centred on its label, passing a spoken description, the
 * enabled flag and the click handler to press, and fading the label to 30% alpha when disabled.
 */
package com.velsarel.wallet

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Step button that moves the selected date one day back ("-") or forward ("+"). */
@Composable
internal fun DayStep(label: String, enabled: Boolean, onClick: () -> Unit) {
    // Only the exact label "+" is described as "Next day"; any other label, including "-", gets
    // the "Previous day" description.
    Box(
        Modifier.size(44.dp)
            .press(if (label == "+") "Next day" else "Previous day", enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { T(label, 18, FontWeight.Bold, K.text.copy(alpha = if (enabled) 1f else 0.3f)) }
}
