/*
 * Renders a card of savings circles: one tappable row per circle, separated by hairlines, or a
 * single explanatory sentence when the list is empty. Each row shows a group icon, the circle's
 * name, a subtitle from MchezoRules and the pot amount formatted by the circle itself. Tapping a
 * row hands that circle back through onExplore.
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Card listing the user's savings circles, or an explanation when there are none.
@Composable
internal fun CircleList(circles: List<Circle>, onExplore: (Circle) -> Unit) {
    // With rows present, the vertical padding is only 4dp, since each row adds 12dp of its own;
    // the lone empty-state text gets 20dp.
    Column(Modifier.v29Card().padding(horizontal = 20.dp, vertical = if (circles.isNotEmpty()) 4.dp else 20.dp)) {
        if (circles.isEmpty()){ T("Save together: everyone pays the same amount each round, and each round one member takes the whole pot.",14,color=V29.muted) }
        circles.forEachIndexed { i, c ->
            if (i > 0) Hairline()
            CircleRow(c) { onExplore(c) }
        }
    }
}

@Composable
private fun CircleRow(c: Circle, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().heightIn(min = 72.dp).press(c.name, scale = 0.98f, onClick = onClick).padding(vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(44.dp).clip(CircleShape).background(V29.chip),
            contentAlignment = Alignment.Center,
        ) { Icon(Icons.Outlined.Groups, null, Modifier.size(20.dp), tint = k.text) }
        // Weight 1 lets the name and subtitle take all the leftover width, so the pot column on
        // the right keeps its natural width.
        Column(Modifier.weight(1f)) {
            T(c.name, 15, FontWeight.SemiBold, maxLines = 1)
            T(MchezoRules.subtitle(c), 12, color = k.inkFaint, maxLines = 2)
        }
        Column(horizontalAlignment = Alignment.End) {
            T(c.money(c.pot), 15, FontWeight.SemiBold)
            T("pot", 12, color = V29.muted)
        }
    }
}
