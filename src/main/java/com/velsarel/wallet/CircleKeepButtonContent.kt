/*
 * Renders a text button labelled with the translated "Keep". It only sets confirmCancel to false,
 * closing the cancel confirmation without running any action.
 */
package com.velsarel.wallet

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// Button that only clears the cancel confirmation.
internal class CircleKeepButtonContent(
    private final val confirmCancel: MutableState<Boolean>
) {
  @Composable
  operator fun invoke() {
    // Remembered with no keys, so the first confirmCancel holder stays captured for this
    // composition.
    val onClick = remember {
      {
        confirmCancel.value = false
      }
    }
    TextButton(onClick = onClick) {
      Text(Sw.t("Keep"))
    }
  }
}
