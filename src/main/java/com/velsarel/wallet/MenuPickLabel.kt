/*
 * Passes a menu label and the value 15 to T.
 */
package com.velsarel.wallet

import androidx.compose.runtime.Composable

@Composable
internal fun MenuPickLabel(l: String) {
    T(l, 15)
}
