/*
 * Teardown for a bound video view: on dispose it detaches the renderer from its track and releases
 * the view, and does nothing if nothing is bound.
 */
package com.velsarel.wallet

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.track.VideoTrack

class TrackViewDisposableEffect(private val bound: MutableState<Pair<TextureViewRenderer, VideoTrack>?>) :
    DisposableEffectResult {
  override fun dispose() {
    val (view, track) = bound.value ?: return
    track.removeRenderer(view)
    view.release()
  }
}
