package com.velsarel.wallet

import androidx.compose.runtime.MutableState
import io.livekit.android.room.Room

suspend fun videoCameraToggle(
    room: Room,
    cameraOn: MutableState<Boolean>,
) {
  // Failures are swallowed; cameraOn is not reverted if the change fails.
  runCatching { room.localParticipant.setCameraEnabled(cameraOn.value) }
}
