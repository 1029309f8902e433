/*
 * Binds one input box to a passed-in plate string state.
 */
package com.velsarel.wallet

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

// Vehicle registration plate — uppercased as typed.
class PlateField(private val plate: MutableState<String>) {
  @Composable fun ColumnScope.Content() {
    // Spaces are kept, so typing t 123 abc is stored as T 123 ABC.
    InputBox(plate.value, { plate.value = it.uppercase() }, Sw.t("e.g. T 123 ABC"), radius = 16.dp, height = 44.dp, background = K.surface)
  }
}
