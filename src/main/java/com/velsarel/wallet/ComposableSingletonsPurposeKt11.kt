package com.velsarel.wallet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Identical to Kt5, Kt15 and Kt18, yet each is its own object.
 */
internal object ComposableSingletonsPurposeKt11 : @Composable (RowScope) -> Unit {
  @Composable
  override operator fun invoke(rowScope: RowScope) {
    T("Cancel", 15)
  }
}
