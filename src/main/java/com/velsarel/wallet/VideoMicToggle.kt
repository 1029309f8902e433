package com.velsarel.wallet

import androidx.compose.runtime.MutableState
import io.livekit.android.room.Room

suspend fun videoMicToggle(
    room: Room,
    micOn: MutableState<Boolean>,
) {
  // Failures are swallowed; micOn is reverted if the change fails.
  val target = micOn.value
  runCatching { room.localParticipant.setMicrophoneEnabled(target) }
      .onFailure { micOn.value = !target }
}
