/*
 * Shows a colour picker whose label is the chosen catalog item's colour name, or a translated
 * prompt when nothing is chosen, and writes the picked item back into the shared colour state.
 */
package com.velsarel.wallet

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class RideDriverProfileFormColorField(
    private val colorState: MutableState<RideCatalogItem?>,
    private val colorsState: MutableState<List<RideCatalogItem>>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        val colorState = colorState
        // The choice only counts as active once a colour is set, and its options come straight
        // from colorsState, so an empty list offers nothing.
        Choice(
            value = colorState.value?.name?.let(::rideColourName) ?: Sw.t("Choose colour"),
            options = colorsState.value,
            label = remember { { item: RideCatalogItem -> rideColourName(item.name) } },
            active = colorState.value != null,
            remember { { item: RideCatalogItem -> colorState.value = item } },
        )
    }
}
