/*
 * Renders a text button labelled with the translated "Cancel circle". On click it closes the
 * cancel confirmation, then calls circleDetailSheetRun with the shared error, busy and circle
 * states and the action name "cancel".
 */
package com.velsarel.wallet

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

// Button that clears the cancel confirmation and runs the "cancel" action.
internal class CircleCancelButtonContent(
    private val scope: CoroutineScope,
    private val store: Store,
    private val onChange: (Circle) -> Unit,
    private val confirmCancel: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val busy: MutableState<Boolean>,
    private final val circle: MutableState<Circle>
) {
  @Composable
  operator fun invoke() {
    // Keyed only on scope, store and onChange, so new state holders passed in alone do not rebuild
    // the lambda.
    val onClick = remember(scope, store, onChange) {
      {
        // Dismissed before the run starts, so the confirmation is already closed while the action
        // is busy.
        confirmCancel.value = false
        circleDetailSheetRun(scope, error, busy, store, circle, onChange, "cancel")
      }
    }
    TextButton(onClick = onClick) {
      Text(Sw.t("Cancel circle"))
    }
  }
}
