/*
 * Reads the list of makes from shared state it never writes, and fetches models as a coroutine on
 * the caller's scope.
 */
package com.velsarel.wallet

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// The make (brand) dropdown. Picking a make loads that make's models into [models]
// and clears any previously-chosen model.
class BrandField(
  private val scope: CoroutineScope,
  private val server: RideServer,
  private val brand: MutableState<RideCatalogItem?>,
  private val brands: MutableState<List<RideCatalogItem>>,
  private val carModel: MutableState<RideCatalogItem?>,
  private val models: MutableState<List<RideCatalogItem>>,
) {
  @Composable fun ColumnScope.Content() {
    Choice(brand.value?.name ?: Sw.t("Choose make"), brands.value, { it.name }, brand.value != null) { b ->
      brand.value = b; carModel.value = null; models.value = emptyList()
      scope.launch {
        // A failed call yields an empty list, which leaves the model field in free-text mode.
        val loaded = runCatching { server.carModels(b.id) }.getOrDefault(emptyList())
        // Drops a stale result: if another make was picked while this fetch ran, its models are
        // ignored.
        if (brand.value == b) models.value = loaded
      }
    }
  }
}
