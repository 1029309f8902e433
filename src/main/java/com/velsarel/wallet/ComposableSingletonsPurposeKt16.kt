package com.velsarel.wallet

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal object ComposableSingletonsPurposeKt16 : @Composable () -> Unit {
  @Composable
  override operator fun invoke() {
    // Heading style kept at 17 SemiBold to match Kt2 and Kt12.
    T("Pay back now", 17, FontWeight.SemiBold)
  }
}
