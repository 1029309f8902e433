/*
 * RowScope composable singleton passing "Save", 15 and SemiBold to T, where the profile Save
 * lambdas pass Bold.
 */
package com.velsarel.wallet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal object PurposeSaveLabel : @Composable (RowScope) -> Unit {
  @Composable
  override operator fun invoke(rowScope: RowScope) {
    T("Save", 15, FontWeight.SemiBold)
  }
}
