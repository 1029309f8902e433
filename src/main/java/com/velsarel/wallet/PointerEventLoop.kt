package com.velsarel.wallet

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

// Keeps waiting for pointer events in the initial pass without handling them.
internal suspend fun AwaitPointerEventScope.observePointerEvents() {
    // Never returns normally; ends only on cancellation. Events are awaited but not consumed, so
    // later passes still get them.
    while (true) {
        awaitPointerEvent(pass = PointerEventPass.Initial)
    }
}
