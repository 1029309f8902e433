/*
 * Wraps the keep string in a row-scoped composable lambda that renders Sw.t(keep) as Text colored
 * K.text.
 */
package com.velsarel.wallet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class RideConfirmKeepText(private val keep: String) {

    val content: @Composable RowScope.() -> Unit = {
        Text(Sw.t(keep), color = K.text)
    }
}
