/*
 * RowScope composable singleton passing "Pay" with 15 and SemiBold weight to T, leaving the scope
 * argument unused.
 */
package com.velsarel.wallet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal object LoanRepayPayLabel : @Composable (RowScope) -> Unit {
  @Composable
  override operator fun invoke(rowScope: RowScope) {
    T("Pay", 15, FontWeight.SemiBold)
  }
}
