/*
 * RowScope composable singleton that hands "Cancel" and 15 to T, never reading its scope argument.
 */
package com.velsarel.wallet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal object PurposeCancelLabel : @Composable (RowScope) -> Unit {
  @Composable
  override operator fun invoke(rowScope: RowScope) {
    T("Cancel", 15)
  }
}
