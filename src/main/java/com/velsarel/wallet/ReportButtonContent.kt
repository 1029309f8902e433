/*
 * Renders a text button labelled with Sw.t("Cancel") whose click sets the shared reporting flag to
 * false.
 */
package com.velsarel.wallet

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class ReportButtonContent(private val reporting: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        TextButton({ reporting.value = false }) {
            Text(
                text = Sw.t("Cancel"),
            )
        }
    }
}
