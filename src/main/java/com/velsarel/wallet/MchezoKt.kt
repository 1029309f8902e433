/*
 * Shows a section listing Mchezo circles, fetched once through store.api.circles(), under a header
 * row with a "+ New" link. The link and each listed circle both pass a Sheet.Mchezo value to the
 * caller's open callback, which opens the sheet. The list is remembered state that starts empty
 * until the fetch succeeds.
 */
package com.velsarel.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable fun MchezoSection(store: Store, open: (Sheet) -> Unit) {
    // remember keeps the list across recompositions, so the fetch result is not lost when the
    // section redraws.
    val state = remember { mutableStateOf(emptyList<Circle>()) }
    // Load the circles once; a failed request leaves the list empty.
    LaunchedEffect(Unit) {
        runCatching { store.api.circles() }.onSuccess { list ->
            state.value = list
        }
    }
    Column(
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) lets the title take the spare width, which pushes the link to the row's
            // end.
            V29Section("Mchezo groups", Modifier.weight(1f))
            // This passes true rather than a circleId, unlike the tap on an existing circle below.
            NewLink({ open(Sheet.Mchezo(true)) })
        }
        CircleList(state.value) { open(Sheet.Mchezo(circleId = it.id)) }
    }
}

// A tappable "+ New" link.
@Composable private fun NewLink(onClick: () -> Unit) = Row(
    verticalAlignment = Alignment.CenterVertically,
    modifier = Modifier.heightIn(min = 44.dp).clip(CircleShape).background(V29.card)
        .press("New", onClick = onClick).padding(horizontal = 14.dp),
) {
    // The content description is null because the adjacent text and the press label already name
    // the control.
    Icon(Icons.Filled.Add, null, Modifier.size(18.dp), tint = k.text)
    T(" New", 14, FontWeight.SemiBold)
}
