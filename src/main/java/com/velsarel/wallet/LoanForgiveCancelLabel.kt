/*
 * Singleton RowScope composable that ignores its scope argument and passes "Cancel" with 15 to T.
 */
package com.velsarel.wallet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal object LoanForgiveCancelLabel : @Composable (RowScope) -> Unit {
  @Composable
  override operator fun invoke(rowScope: RowScope) {
    T("Cancel", 15)
  }
}
