/*
 * Waits 120 milliseconds, passes the entered PIN to the callback, then clears the entry field.
 */
package com.velsarel.wallet

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun completePinEntry(
    onComplete: (String) -> Unit,
    entered: String,
    entry: MutableState<String>,
) {
    delay(120)
    onComplete(entered)
    entry.value = ""
}
