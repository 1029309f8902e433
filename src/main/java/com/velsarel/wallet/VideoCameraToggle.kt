package com.velsarel.wallet

import androidx.compose.runtime.MutableState
import io.livekit.android.room.Room

suspend fun videoCameraToggle(
    room: Room,
    cameraOn: MutableState<Boolean>,
) {
  // Failures are swallowed; cameraOn is reverted if the change fails.
  val requested = cameraOn.value
  runCatching { room.localParticipant.setCameraEnabled(requested) }
      .onFailure { cameraOn.value = !requested }
}
