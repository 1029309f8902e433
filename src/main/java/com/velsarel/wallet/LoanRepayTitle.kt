package com.velsarel.wallet

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal object LoanRepayTitle : @Composable () -> Unit {
  @Composable
  override operator fun invoke() {
    // Heading style kept at 17 SemiBold to match LoanForgiveTitle and PurposeTakeBackTitle.
    T("Pay back now", 17, FontWeight.SemiBold)
  }
}
