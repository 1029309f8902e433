/*
 * Emits one DropdownMenuItem per entry of PotRules.occasions, labelled through PotRules.label at
 * size 15; a click copies that entry into occasionState and sets menuState to false.
 */
package com.velsarel.wallet

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// One menu item per occasion; picking one stores it and closes the menu.
@Composable
internal fun ColumnScope.NewPotSheetOccasionMenu(
    occasionState: MutableState<String>,
    menuState: MutableState<Boolean>,
) {
    // Keying remember on occ lets each item keep its click handler across recompositions.
    PotRules.occasions.forEach { occ ->
        val onClick = remember(occ) { {
            occasionState.value = occ
            menuState.value = false
        } }
        DropdownMenuItem(
            text = { T(PotRules.label(occ), 15) },
            onClick = onClick,
        )
    }
}
