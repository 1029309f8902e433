package com.velsarel.wallet

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal object ComposableSingletonsPurposeKt2 : @Composable () -> Unit {
  @Composable
  override operator fun invoke() {
    // Shares the 17 SemiBold heading style with Kt12 and Kt16.
    T("Forgive this loan?", 17, FontWeight.SemiBold)
  }
}
