/*
 * Stops a family plan through the api, then refreshes the store and bumps reload; a failure's
 * message goes into error instead.
 */
package com.velsarel.wallet

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun stopFamilyAndReload(store: Store, plan: FamilyPlan, reload: MutableIntState, error: MutableState<String?>) {
    runCatching { store.api.stopFamily(plan.id) }
        .onSuccess { store.refresh(); reload.intValue = reload.intValue + 1 }
        .onFailure { error.value = it.message }
}
