package com.velsarel.wallet

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal object PurposeTakeBackTitle : @Composable () -> Unit {
  @Composable
  override operator fun invoke() {
    // Size 17 SemiBold, the same as the headings in LoanForgiveTitle and LoanRepayTitle.
    T("Take back what's left?", 17, FontWeight.SemiBold)
  }
}
