/*
 * Holds five fixed composable lambdas: the odd-numbered ones take a RowScope receiver and pass
 * "Save" with 15 and Bold, the even-numbered ones take no receiver and pass "Cancel" with 15.
 */
package com.velsarel.wallet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal object ComposableSingletonsProfileKt {
  internal val lambda_1: @Composable RowScope.() -> Unit = {
    T("Save", 15, FontWeight.Bold)
  }

  internal val lambda_2: @Composable () -> Unit = {
    T("Cancel", 15)
  }

  internal val lambda_3: @Composable RowScope.() -> Unit = {
    T("Save", 15, FontWeight.Bold)
  }

  internal val lambda_4: @Composable () -> Unit = {
    T("Cancel", 15)
  }

  internal val lambda_5: @Composable RowScope.() -> Unit = {
    T("Save", 15, FontWeight.Bold)
  }
}
