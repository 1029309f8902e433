/*
 * Chooses the action buttons for a family plan; each button only sets the caller's state holders
 * or calls its callback.
 */
package com.velsarel.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun FamilyPlanActions(plan: FamilyPlan, openPurpose: () -> Unit, newAmount: MutableState<String>, changing: MutableState<FamilyPlan?>, stopping: MutableState<FamilyPlan?>) {
    // When the plan is not giving and left is zero or below, nothing is shown.
    if (plan.giving) Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        // Empties the amount text first so the change entry starts blank.
        OutlinePill("Change amount", Modifier.weight(1f)) { newAmount.value = ""; changing.value = plan }
        OutlinePill("Stop", Modifier.weight(1f)) { stopping.value = plan }
    } else if (plan.left > 0) PrimaryPill("Pay a shop") { openPurpose() }
}
