/*
 * Cancel button that clears the plan being changed by setting changing to null.
 */
package com.velsarel.wallet

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun FamilyAllowanceSheetCloseButton(changing: MutableState<FamilyPlan?>) {
    TextButton(onClick = { changing.value = null }) {
        Text(Sw.t("Cancel"))
    }
}
