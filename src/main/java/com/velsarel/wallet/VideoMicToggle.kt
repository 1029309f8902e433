package com.velsarel.wallet

import androidx.compose.runtime.MutableState
import io.livekit.android.room.Room

suspend fun videoMicToggle(
    room: Room,
    micOn: MutableState<Boolean>,
) {
  // Failures are swallowed; micOn is not reverted if the change fails.
  runCatching { room.localParticipant.setMicrophoneEnabled(micOn.value) }
}
