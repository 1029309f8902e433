/*
 * Save button for an allowance edit: it parses newAmount, then launches familyAllowanceChange in
 * the given scope or shows an amount error.
 */
package com.velsarel.wallet

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun FamilyAllowanceSheetSaveButton(
    scope: CoroutineScope,
    store: Store,
    plan: FamilyPlan,
    changing: MutableState<FamilyPlan?>,
    newAmount: MutableState<String>,
    error: MutableState<String?>,
    reload: MutableIntState,
) {
    // changing is cleared before the amount is checked, so the plan is dropped even when the
    // amount is rejected; a null from positiveAmount selects the error branch.
    TextButton(
        onClick = {
            changing.value = null
            positiveAmount(newAmount.value)?.let { value ->
                scope.launch { familyAllowanceChange(store, plan, value, reload, error) }
            } ?: run { error.value = Sw.t("Enter an amount above zero.") }
        },
    ) { Text(Sw.t("Save")) }
}
