/*
 * Renders a full-width labelled row that, when pressed, opens a dropdown of the given options;
 * picking one closes the menu and reports that option through onPick. The remembered open flag is
 * the only state, set by the row's press lambda and cleared by both the menu's dismiss callback
 * and each item's click.
 */
package com.velsarel.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Picker control: a tappable field that shows a label and its current value and
// opens a dropdown menu of options.
@Composable
internal fun Picker(label: String, value: String, options: List<String>, onPick: (String) -> Unit) {
    // Remembered across recompositions, so the menu stays open until dismissed or picked; it
    // starts closed again if Picker leaves the composition.
    var open by remember { mutableStateOf(false) }
    // The Box holds both the row and the menu, so the dropdown is anchored at the row's position.
    Box {
        // The press label joins label and value, so label "Theme" with value "Dark" gives "Theme:
        // Dark".
        Row(modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp).clip(RoundedCornerShape(12.dp))
            .background(K.surface).press(label = "$label: $value", scale = 0.99f) { open = true }.padding(horizontal = 14.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically) {
            // Weight 1f gives the label all leftover width, pushing the value and arrow to the
            // row's end.
            T(label, 16, FontWeight.SemiBold, modifier = Modifier.weight(1f))
            T(Sw.t(value), 16)
            Icon(Icons.Filled.KeyboardArrowDown, null, tint = K.text)
        }
        // Dismissing, such as tapping outside, only closes the menu and never calls onPick.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // onPick gets the raw option, not the string passed through Sw.t, and open is cleared
            // before it runs; an empty options list shows an empty menu.
            options.forEach { o -> DropdownMenuItem(text = { T(Sw.t(o), 15) }, onClick = { open = false; onPick(o) }) }
        }
    }
}
