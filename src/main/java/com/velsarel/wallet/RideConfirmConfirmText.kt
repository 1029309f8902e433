/*
 * Wraps the confirm string in a row-scoped composable lambda that renders Sw.t(confirm) as Text
 * colored K.negative.
 */
package com.velsarel.wallet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class RideConfirmConfirmText(private val confirm: String) {

    val content: @Composable RowScope.() -> Unit = {
        Text(Sw.t(confirm), color = K.negative)
    }
}
