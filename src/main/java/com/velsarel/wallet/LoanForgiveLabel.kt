package com.velsarel.wallet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal object LoanForgiveLabel : @Composable (RowScope) -> Unit {
  @Composable
  override operator fun invoke(rowScope: RowScope) {
    // Shares K.negative with PurposeTakeBackLabel; the other labels pass no colour.
    T("Forgive", 15, FontWeight.SemiBold, K.negative)
  }
}
