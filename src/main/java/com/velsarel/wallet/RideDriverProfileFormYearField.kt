/*
 * Shows a year picker that is always active, displays the integer held in yearState and overwrites
 * it with each pick.
 */
package com.velsarel.wallet

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember

internal class RideDriverProfileFormYearField(
    private val thisYear: Int,
    private val yearState: MutableIntState,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // Options run newest first from thisYear down to 1990 inclusive, so thisYear 1995 gives
        // six entries, and any thisYear below 1990 gives none.
        Choice(
            value = yearState.intValue.toString(),
            options = (thisYear downTo 1990).toList(),
            label = remember { { year: Int -> year.toString() } },
            active = true,
            remember { { year: Int -> yearState.intValue = year } },
        )
    }
}
