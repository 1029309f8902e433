/*
 * Renders a free-text notes box for a ride offer; each edit is written straight into the caller's
 * MutableState and cut to its first 500 characters.
 */
package com.velsarel.wallet

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

internal class RideOfferNotesContent(private val notes: MutableState<String>) {
    @Composable
    operator fun invoke(field: ColumnScope) {
        InputBox(
            value = notes.value, onChange = { notes.value = it.take(500) },
            placeholder = Sw.t("Pick-up point, luggage space, stops"),
            size = 15, height = 44.dp, background = K.surface,
        )
    }
}
