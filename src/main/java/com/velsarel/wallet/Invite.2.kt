/*
 * Draws referral invite pieces: a numbered step row, and a text label describing a referred
 * friend's progress and reward, with money formatted through tzs.
 */
package com.velsarel.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Numbered badge followed by a title and a short description.
@Composable
private fun Step(n: Int, title: String, body: String, color: Color = Palette.orange) {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // Clipping before the background keeps the fill inside the 28dp circle, with the number
        // centered.
        Box(
            Modifier.size(28.dp).clip(CircleShape).background(color),
            contentAlignment = Alignment.Center
        ) {
            T(n.toString(), 14, FontWeight.Bold, Color.White)
        }
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            T(title, 15, FontWeight.SemiBold)
            T(body, 13, color = K.secondary)
        }
    }
}

/**
 * Any stage not listed, including an unexpected one, falls to the joined label. For example, 3
 * credited drives with a 500 trip reward read "Drove 3 trips · you earned TZS" plus tzs(1500);
 * exactly 1 drive drops the plural s.
 */
private fun stageLabel(f: Referrals.Friend, r: Referrals) = when (f.stage) {
    "driving" -> "Drove ${f.drivesCredited} trip${if (f.drivesCredited == 1) "" else "s"} · you earned TZS ${tzs(r.driverTripReward * f.drivesCredited)}"
    "funded" -> if (f.cashPaid) "Funded their wallet · you got TZS ${tzs(r.cashBonus)}"
                else "Funded their wallet · reward on its way"
    "riding" -> "Earned you TZS ${tzs(r.rideCredit * f.ridesCredited)} ride credit so far"
    "check_pending" -> "Waiting for their identity check"
    else -> "Joined · reward when they add TZS ${tzs(r.cashThreshold)}"
}
