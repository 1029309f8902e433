package com.velsarel.wallet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Identical to PurposeCancelLabel, LoanRepayCancelLabel and LoanForgiveCancelLabel, yet each is its own object.
 */
internal object PurposeTakeBackCancelLabel : @Composable (RowScope) -> Unit {
  @Composable
  override operator fun invoke(rowScope: RowScope) {
    T("Cancel", 15)
  }
}
