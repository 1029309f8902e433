/*
 * Binds one input box to a string state passed in by the caller.
 */
package com.velsarel.wallet

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

// Driver bio — up to 500 chars.
class BioField(private val bio: MutableState<String>) {
  @Composable fun ColumnScope.Content() {
    // take(500) trims each edit, so a 520-character paste keeps only its first 500.
    InputBox(bio.value, { bio.value = it.take(500) }, Sw.t("e.g. Daily Dar to Morogoro, non-smoker"), radius = 16.dp, height = 44.dp, background = K.surface)
  }
}
