/*
 * RowScope composable singleton passing "Cancel" with 15 to T; the scope argument goes unused.
 */
package com.velsarel.wallet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal object LoanRepayCancelLabel : @Composable (RowScope) -> Unit {
  @Composable
  override operator fun invoke(rowScope: RowScope) {
    T("Cancel", 15)
  }
}
