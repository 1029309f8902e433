/*
 * Shows a dropdown or free text depending on whether the model list is empty, and keeps a picked
 * item and typed text in separate states.
 */
package com.velsarel.wallet

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

// Model picker: free text when the make has no listed models, otherwise a dropdown with a free-text fallback.
class ModelField(private val models: MutableState<List<RideCatalogItem>>, private val modelOther: MutableState<String>, private val carModel: MutableState<RideCatalogItem?>) {
  @Composable fun ColumnScope.Content() {
    // The list is also empty while a make's models are still loading or after they failed to load.
    if (models.value.isEmpty()) {
      InputBox(modelOther.value, { modelOther.value = it }, Sw.t("Model"), radius = 16.dp, height = 44.dp, background = K.surface)
    } else {
      Choice(carModel.value?.name ?: Sw.t("Choose model"), models.value, { it.name }, carModel.value != null) { carModel.value = it }
      // Picking a model hides the fallback box without clearing modelOther, so earlier typed text
      // stays.
      if (carModel.value == null) {
        InputBox(modelOther.value, { modelOther.value = it }, Sw.t("Not listed? Type the model"), radius = 16.dp, height = 44.dp, background = K.surface)
      }
    }
  }
}
