package com.velsarel.wallet

import androidx.compose.runtime.Composable

// The way into a booking's or ride's chat room (Sheet.Room); moved out of Engagement.kt so that the
// screens offering it build while the room itself does not.
@Composable
fun EngagementButton(roomId: String, label: String, open: (Sheet) -> Unit) {
    OutlinePill(label) { open(Sheet.Room(roomId)) }
}
