/*
 * Binds one input box to a passed-in string state and normalizes case on every edit.
 */
package com.velsarel.wallet

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

// ID number — uppercased as typed.
class IdNumberField(private val idNumber: MutableState<String>) {
  @Composable fun ColumnScope.Content() {
    // Typing ab12 stores AB12, and digits and symbols pass through unchanged.
    InputBox(idNumber.value, { idNumber.value = it.uppercase() }, Sw.t("ID number"), radius = 16.dp, height = 44.dp, background = K.surface)
  }
}
