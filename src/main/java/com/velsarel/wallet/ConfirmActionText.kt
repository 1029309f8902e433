/*
 * Shows an action label in the negative colour from K, for use inside a row.
 */
package com.velsarel.wallet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.ConfirmActionText(action: String) {
    Text(action, color = K.negative)
}
