/*
 * Renders one tappable summary card for a circle, and the whole card forwards taps to the caller's
 * onClick. The top row shows an icon, the name, the joined-member count with frequency text, and a
 * chevron. A middle row sets the pot beside the user's contribution, both formatted through
 * circle.money. A tinted footer strip shows MchezoRules.subtitle for the circle.
 */
package com.velsarel.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun GroupCard(circle: Circle, onClick: () -> Unit) {
    // press sits before padding in the chain, so the padded area also reacts to taps and shrinks
    // the card to 98% while held.
    Column(
        modifier = Modifier
            .v29Card()
            .press(circle.name, scale = 0.98f, onClick = onClick)
            .padding(22.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            Box(Modifier.size(46.dp).clip(RoundedCornerShape(14.dp)).background(V29.tile), contentAlignment = Alignment.Center) {
                Icon(Ic.users, null, Modifier.size(22.dp), tint = V29.ink)
            }
            // weight(1f) takes all width left over by the icon tile and chevron, which keeps the
            // chevron at the right edge while a long name is cut to one line.
            Column(Modifier.weight(1f)) {
                Text(circle.name, maxLines = 1, style = V29.text(16, FontWeight.SemiBold))
                // Only members whose status equals "joined" exactly are counted, so a circle of
                // five with three joined and two in any other status shows 3.
                Text("${Sw.t("%d people", circle.members.count { it.status == "joined" })} · ${circle.frequencyText}", style = V29.text(14, color = V29.muted))
            }
            Icon(Ic.chevronRight, null, Modifier.size(20.dp), tint = V29.ink)
        }
        // Both columns get weight 1f, so pot and contribution split the row's width evenly
        // regardless of text length.
        Row {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(Sw.t("This round's pot"), style = V29.text(14, color = V29.muted))
                Text(circle.money(circle.pot), style = V29.text(20, FontWeight.SemiBold, letterSpacing = -0.6f))
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(Sw.t("Your contribution"), style = V29.text(14, color = V29.muted))
                Text(circle.money(circle.amount), style = V29.text(20, FontWeight.SemiBold, letterSpacing = -0.6f))
            }
        }
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(V29.field).padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Icon(Ic.clock, null, Modifier.size(16.dp), tint = V29.muted)
            // The subtitle is capped at two lines so the footer strip's height stays bounded.
            Text(MchezoRules.subtitle(circle), maxLines = 2, style = V29.text(13, color = V29.muted))
        }
    }
}
