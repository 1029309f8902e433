/*
 * Renders a ride offer's price input as a digits-only box with the suggested amount as
 * placeholder, plus a line explaining that suggestion and a seat-cap notice when a cap exists.
 */
package com.velsarel.wallet

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

internal class RideOfferPriceContent(
    private val suggested: Int,
    private val price: MutableState<String>,
    private val seats: MutableIntState,
    private val maxSeat: MutableState<Int?>,
    private val overLimit: Boolean,
) {
    @Composable
    operator fun invoke(field: ColumnScope) {
        // Non-digit characters are dropped, so typing "12.50" stores "1250".
        InputBox(
            value = price.value, onChange = { price.value = it.filter(Char::isDigit) },
            placeholder = suggested.toString(), keyboard = KeyboardType.Number,
            size = 17, height = 44.dp, background = K.surface,
        )
        // RidePrice.label gets the amount multiplied by 100, so a suggested 12 is passed as 1200;
        // the singular wording is used only when exactly one seat is set.
        T(
            Sw.t(
                if (seats.intValue == 1) "Suggested %s: fuel shared between you and %s rider." else "Suggested %s: fuel shared between you and %s riders.",
                RidePrice.label(suggested * 100), seats.intValue,
            ),
            12, color = K.secondary,
        )
        // Nothing is shown when maxSeat is null; overLimit comes fixed from the constructor, so
        // the warning changes only when this object is rebuilt.
        maxSeat.value?.let { cap ->
            T(
                if (overLimit) Sw.t("Above the %s limit per seat. Lower it to post.", RidePrice.label(cap * 100))
                else Sw.t("Most you can charge: %s a seat.", RidePrice.label(cap * 100)),
                12,
                weight = if (overLimit) FontWeight.SemiBold else FontWeight.Normal,
                color = if (overLimit) K.negative else K.secondary,
            )
        }
    }
}
