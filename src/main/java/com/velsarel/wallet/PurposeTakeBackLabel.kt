package com.velsarel.wallet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * The rowScope argument is never read; it only satisfies the function type.
 */
internal object PurposeTakeBackLabel : @Composable (RowScope) -> Unit {
  @Composable
  override operator fun invoke(rowScope: RowScope) {
    // K.negative is passed here and in LoanForgiveLabel, the other labels leave it at its default.
    T("Take it back", 15, FontWeight.SemiBold, K.negative)
  }
}
