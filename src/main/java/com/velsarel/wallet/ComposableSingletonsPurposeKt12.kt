package com.velsarel.wallet

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal object ComposableSingletonsPurposeKt12 : @Composable () -> Unit {
  @Composable
  override operator fun invoke() {
    // Size 17 SemiBold, the same as the headings in Kt2 and Kt16.
    T("Take back what's left?", 17, FontWeight.SemiBold)
  }
}
