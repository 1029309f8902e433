/*
 * Draws a pressable card for a savings circle, or an invitation to start one when `circle` is
 * null. The top row shows up to four overlapping member avatars (or a users icon if there are
 * none) and a chevron tile. Below it are fixed headline and subtitle texts and a hairline. The
 * footer shows the circle name, plus the amount and frequency when a circle exists.
 */
package com.velsarel.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun TogetherCard(
    circle: Circle?,
    onClick: () -> Unit
) {
    // With no circle, the fallback text serves as both the press label and the footer name.
    val name = circle?.name ?: Sw.t("Start a Mchezo")
    Column(Modifier.v29Card().press(name, onClick = onClick, scale = 0.98f).padding(22.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // avatar stack of at most four member names
            val names = circle?.members?.map { it.name }?.take(4) ?: emptyList()
            // The negative spacing makes avatars overlap by 10dp each, so four 40dp avatars take
            // 4×40 − 3×10 = 130dp.
            Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy((-10).dp)) {
                // The list is also empty for a circle without members, so this placeholder tile
                // still fills the slot.
                if (names.isEmpty()) {
                    Box(modifier = Modifier.size(40.dp).clip(CircleShape).background(V29.tile), contentAlignment = Alignment.Center) {
                        Icon(Ic.users, null, Modifier.size(18.dp), tint = V29.ink)
                    }
                }
                // The 2dp ring in the card colour keeps each overlapping avatar's edge visible
                // against the one beside it.
                names.forEach { n -> Box(modifier = Modifier.border(2.dp, V29.card, CircleShape), propagateMinConstraints = false) { Avatar(n, size = 40) } }
            }
            Box(modifier = Modifier.size(40.dp).clip(CircleShape).background(V29.tile), contentAlignment = Alignment.Center) {
                Icon(Ic.chevronRight, null, Modifier.size(18.dp), tint = V29.ink)
            }
        }
        Text(Sw.t("One family.\nOne shared pot."), modifier = Modifier.padding(top = 22.dp), style = V29.text(26, FontWeight.SemiBold, letterSpacing = -1.2f).copy(lineHeight = 30.sp))
        Text(Sw.t("Different places. A turn for everyone."), modifier = Modifier.padding(top = 10.dp), style = V29.text(15, color = V29.muted))
        Hairline(modifier = Modifier.padding(top = 18.dp, bottom = 14.dp))
        Row(verticalAlignment = Alignment.Top) {
            // The weight and single line let a long name shrink without pushing the amount off the
            // row.
            Text(name, modifier = Modifier.weight(1f), style = V29.text(13, color = V29.muted), maxLines = 1)
            if (circle != null) {
                // The amount is formatted by the circle's own `money`, and the frequency is passed
                // through `Sw.t`.
                Text("${circle.money(circle.amount)} ${Sw.t(circle.frequency)}", style = V29.text(13, FontWeight.SemiBold))
            }
        }
    }
}
