/*
 * Builds a Link button that closes the code prompt and, if the trimmed code is non-empty, calls
 * model.link on the given scope. Progress is tracked in linking and failures in error, and all
 * four state holders belong to the caller.
 */
package com.velsarel.wallet

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RideLinkButtonContent(
    private val scope: CoroutineScope,
    private val model: RideModel,
    private val asking: MutableState<Boolean>,
    private val code: MutableState<String>,
    private val linking: MutableState<Boolean>,
    private val error: MutableState<String?>,
) {

    val content: @Composable () -> Unit = {
        TextButton(onClick = remember(scope, model) {
            {
                // The prompt closes on every click, even when the code is blank and nothing else
                // follows.
                asking.value = false
                val trimmed = code.value.trim()
                // Only an entered code starts a link attempt
                if (trimmed.isNotEmpty()) {
                    linking.value = true
                    error.value = null
                    scope.launch {
                        try {
                            model.link(trimmed)
                        } catch (e: Exception) {
                            error.value = e.message
                        }
                        // Reached after success or a caught exception, so linking resets on both
                        // outcomes.
                        linking.value = false
                    }
                }
            }
        }) {
            Text("Link")
        }
    }
}
