/*
 * Teardown for a video room: on dispose it disconnects the room and then releases it.
 */
package com.velsarel.wallet

import androidx.compose.runtime.DisposableEffectResult
import io.livekit.android.room.Room

class VideoRoomDisposableEffect(private val room: Room) : DisposableEffectResult {
  override fun dispose() {
    room.disconnect()
    room.release()
  }
}
