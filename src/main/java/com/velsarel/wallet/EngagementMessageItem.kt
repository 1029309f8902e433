/*
 * Renders one chat message as a bubble: right-aligned and inked when it is the user's own,
 * left-aligned on the surface colour otherwise. The text sits above a local clock time, and
 * alignment, side margin and colours all switch on the same mine flag.
 */
package com.velsarel.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

// One bubble in the engagement chat.
@Composable
private fun EngagementMessageItem(
    items: List<EngagementMessage>,
    scope: LazyItemScope,
    i: Int
) {
    val m = items[i]
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = if (m.mine) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // The 48dp inset sits on the side opposite the alignment, so a bubble never fills the row.
        // It is applied before clip and background, so it acts as an outer margin.
        val modifier = Modifier.padding(
            start = if (m.mine) 48.dp else 0.dp,
            end = if (m.mine) 0.dp else 48.dp
        )
            .clip(RoundedCornerShape(16.dp)).background(if (m.mine) K.ink else K.surface)
            .padding(horizontal = 12.dp, vertical = 8.dp)
        Column(modifier, verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start) {
            T(m.text, 15, color = if (m.mine) K.onInk else K.text)
            // Converts the stored offset timestamp to the device zone, so 09:05+03:00 shows as
            // 06:05 on a UTC device. Any parse failure leaves the time empty instead of throwing.
            val time = runCatching {
                OffsetDateTime.parse(m.at).atZoneSameInstant(ZoneId.systemDefault())
                    .format(DateTimeFormatter.ofPattern("HH:mm"))
            }.getOrDefault("")
            T(time, 12, color = if (m.mine) K.onInk.copy(alpha = 0.75f) else K.secondary)
        }
    }
}
