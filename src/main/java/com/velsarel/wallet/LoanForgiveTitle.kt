package com.velsarel.wallet

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal object LoanForgiveTitle : @Composable () -> Unit {
  @Composable
  override operator fun invoke() {
    // Shares the 17 SemiBold heading style with PurposeTakeBackTitle and LoanRepayTitle.
    T("Forgive this loan?", 17, FontWeight.SemiBold)
  }
}
