/*
 * Asks the API to change a family plan's allowance; success increments the reload counter and
 * failure stores the exception message in error.
 */
package com.velsarel.wallet

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun familyAllowanceChange(
    store: Store,
    plan: FamilyPlan,
    value: Double,
    reload: MutableIntState,
    error: MutableState<String?>,
) {
    runCatching { store.api.changeFamily(plan.id, value) }
        .onSuccess { reload.intValue += 1 }
        .onFailure { error.value = it.message }
}
