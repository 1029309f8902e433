/*
 * Builds a centered completion block as a single column holding a sticker icon, a title, body text
 * and a pill labelled Done that hands its click to the caller, next to a file-private set of eight
 * purpose cases.
 */
package com.velsarel.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Private, so only code in this file can name these eight cases.
 */
private enum class Purpose {
    MARK_CASHIN, MARK_CASHOUT, FORGET, CLEAR_ALL, REQUESTS, SWEEP, SUBMIT, SUPPORT_GATE
}

// ═══════════════════════════════════════════════════════════════════════════
//  SHARED COMPOSABLES
// ═══════════════════════════════════════════════════════════════════════════

/** Centered completion block: sticker icon, bold title, secondary body text and a "Done" pill. */
@Composable
internal fun DoneBlock(
    icon: ImageVector,
    tint: Color,
    title: String,
    body: String,
    onDone: () -> Unit,
) {
    // Fills the width below a 24dp top inset, centers every child horizontally and puts a uniform
    // 14dp gap between them, so children need no padding of their own.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(top = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        StickerIcon(icon, tint, 0f, 72)
        T(title, 20, FontWeight.Bold, align = TextAlign.Center)
        T(body, 15, color = K.secondary, align = TextAlign.Center)
        // The label is fixed for every caller, and onDone is passed straight through, so the block
        // holds no state.
        PrimaryPill("Done", onClick = onDone)
    }
}
