/*
 * Runs a one-to-one video call for a room. Three `Api` extensions query, join and end the call
 * through the engagements call endpoint, and `VideoCallScreen` connects a LiveKit room with the
 * url and token that were handed in. The screen first asks for microphone and camera permission,
 * and only connects once that result arrives. A polling loop copies participant presence and
 * unmuted video tracks into Compose state every 500 ms, and `TrackView` attaches those tracks to
 * renderer views. `hangUp`, reached from back, the end button and the poller, disconnects, sends
 * the end request and closes.
 */
package com.velsarel.wallet

import android.Manifest
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import io.livekit.android.LiveKit
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.Room
import io.livekit.android.room.track.VideoTrack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Lives outside any composition on the IO dispatcher, so work launched here keeps running after
 * the screen is closed. `SupervisorJob` keeps one failed child from cancelling the others.
 */
private val callScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

/**
 * If the response has no "call" object, an empty one stands in. Then `state` reads as an empty
 * string, and `optString`'s empty result is mapped to a null `fromName`. `available` defaults to
 * false.
 */
suspend fun Api.callStatus(room: String): CallStatus {
    val json = call("GET", "api/v1/engagements/call", mapOf("room" to room))
    val call = json.optJSONObject("call") ?: JSONObject()
    return CallStatus(
        available = json.optBoolean("available"),
        state = call.optString("state"),
        fromName = call.optString("fromName").ifEmpty { null }
    )
}

/**
 * `getString` throws if "url" or "token" is absent, so the caller gets an exception rather than a
 * pass with blank fields.
 */
suspend fun Api.callPass(room: String, action: String): CallPass {
    val json = call(
        "POST",
        "api/v1/engagements/call",
        body = JSONObject().put("room", room).put("action", action)
    )
    return CallPass(json.getString("url"), json.getString("token"))
}

suspend fun Api.endCall(room: String) {
    // `runCatching` swallows any failure, so ending a call never throws to the caller.
    runCatching { call("DELETE", "api/v1/engagements/call", mapOf("room" to room)) }
}

@Composable
fun VideoCallScreen(store: Store, pass: CallPass, roomId: String, otherName: String, close: () -> Unit) {
    val context = LocalContext.current
    // Created once per composition from the application context. It is released in the
    // `DisposableEffect` below.
    val room = remember { LiveKit.create(context.applicationContext) }
    var micOn by remember { mutableStateOf(true) }
    var cameraOn by remember { mutableStateOf(true) }
    var connecting by remember { mutableStateOf(true) }
    var failed by remember { mutableStateOf<String?>(null) }
    var peerJoined by remember { mutableStateOf(false) }
    var remoteVideo by remember { mutableStateOf<VideoTrack?>(null) }
    var localVideo by remember { mutableStateOf<VideoTrack?>(null) }
    // Stays null until the permission dialog returns, and the connect effect below waits on it.
    var permitted by remember { mutableStateOf<Map<String, Boolean>?>(null) }
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { grants -> permitted = grants }

    // Disconnects locally first and sends the end request on `callScope` rather than a composition
    // scope, so the request survives `close()` removing this screen.
    fun hangUp() {
        room.disconnect()
        callScope.launch { store.api.endCall(roomId) }
        close()
    }

    BackHandler { hangUp() }
    DisposableEffect(Unit) {
        onDispose { room.release() }
    }

    LaunchedEffect(Unit) {
        permissionLauncher.launch(arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA))
    }
    // Keyed on `permitted`. The first run sees null and returns at once; the effect runs again
    // when the grants map arrives.
    LaunchedEffect(permitted) {
        val grants = permitted ?: return@LaunchedEffect
        try {
            room.connect(pass.url, pass.token)
            connecting = false
            // Marks a peer who was already in the room before the poller's first pass.
            peerJoined = room.remoteParticipants.isNotEmpty()
            // Enable the microphone and camera only where permission was granted.
            micOn = grants[Manifest.permission.RECORD_AUDIO] == true &&
                runCatching { room.localParticipant.setMicrophoneEnabled(true) }.getOrDefault(false)
            // `&&` short-circuits, so a denied permission never calls `setCameraEnabled`. For
            // example, if CAMERA maps to false, `cameraOn` becomes false and the button shows
            // VideocamOff.
            cameraOn = grants[Manifest.permission.CAMERA] == true &&
                runCatching { room.localParticipant.setCameraEnabled(true) }.getOrDefault(false)
        } catch (error: Exception) {
            // Any exception, from connecting or enabling a device, clears the spinner state and
            // puts this message in place of the status text.
            connecting = false
            failed = Sw.t("Couldn't connect the call. Check your connection and try again.")
        }
    }
    // Poll the room for participants and video tracks, and hang up once the
    // other side has left.
    LaunchedEffect(Unit) {
        // Separates "peer not arrived yet" from "peer left". Without it, the empty room while
        // still calling would hang up immediately.
        var hadPeer = false
        while (true) {
            val remotes = room.remoteParticipants.values
            if (remotes.isNotEmpty()) {
                peerJoined = true
                hadPeer = true
            } else if (hadPeer) {
                hangUp()
                break
            }
            // Takes the first remote participant's first unmuted publication. `as? VideoTrack`
            // gives null when no track is attached or it isn't video, and null shows the
            // placeholder instead.
            remoteVideo = remotes.firstOrNull()?.videoTrackPublications
                ?.firstOrNull { !it.first.muted }?.second as? VideoTrack
            localVideo = room.localParticipant.videoTrackPublications
                .firstOrNull { !it.first.muted }?.second as? VideoTrack
            // Changes in the room can take up to half a second to show on screen.
            delay(500)
        }
    }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        val remote = remoteVideo
        if (remote != null) {
            TrackView(
                room, remote, mirror = false,
                modifier = Modifier.fillMaxSize().semantics {
                    contentDescription = Sw.t("Video of %s", otherName)
                }
            )
        } else {
            Column(
                Modifier.align(Alignment.Center).padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Icon(
                    Icons.Filled.AccountCircle, contentDescription = null,
                    modifier = Modifier.size(88.dp), tint = Color.White.copy(alpha = 0.5f)
                )
                T(otherName, 22, FontWeight.SemiBold, Color.White)
                T(
                    failed ?: when {
                        connecting -> "Connecting…"
                        peerJoined -> "Camera off"
                        else -> "Calling…"
                    },
                    15, color = Color.White.copy(alpha = 0.75f),
                    align = TextAlign.Center
                )
            }
        }
        Column(
            Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding(),
            verticalArrangement = Arrangement.Top
        ) {
            Row(Modifier.padding(16.dp)) {
                // Pushes the local preview to the right edge of the top row.
                Spacer(Modifier.weight(1f))
                val local = localVideo
                if (local != null) {
                    TrackView(
                        room, local, mirror = true,
                        modifier = Modifier.size(110.dp, 160.dp).clip(RoundedCornerShape(16.dp))
                            .semantics { contentDescription = Sw.t("Your video") }
                    )
                }
            }
            // Takes the remaining height so the controls sit at the bottom.
            Spacer(Modifier.weight(1f))
            Row(
                Modifier.align(Alignment.CenterHorizontally).padding(bottom = 28.dp),
                horizontalArrangement = Arrangement.spacedBy(28.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                RoundControl(
                    if (micOn) Icons.Filled.Mic else Icons.Filled.MicOff,
                    if (micOn) "Mute" else "Unmute", micOn
                ) {
                    // Optimistic toggle: the state flips at once and reverts if enabling throws or
                    // returns false. For example, with `micOn` true, `target` is false and the
                    // icon shows MicOff; if the call fails, `micOn` goes back to true.
                    val target = !micOn
                    micOn = target
                    callScope.launch {
                        val ok = runCatching { room.localParticipant.setMicrophoneEnabled(target) }.getOrDefault(false)
                        if (!ok) micOn = !target
                    }
                }
                Box(
                    Modifier.size(68.dp).clip(CircleShape).background(Color(0xFFE5342B))
                        .press(Sw.t("End call"), onClick = { hangUp() }),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(Icons.Filled.CallEnd, contentDescription = null, modifier = Modifier.size(28.dp), tint = Color.White)
                }
                RoundControl(
                    if (cameraOn) Icons.Filled.Videocam else Icons.Filled.VideocamOff,
                    if (cameraOn) "Turn camera off" else "Turn camera on", cameraOn
                ) {
                    // Same optimistic flip and revert as the microphone control.
                    val target = !cameraOn
                    cameraOn = target
                    callScope.launch {
                        val ok = runCatching { room.localParticipant.setCameraEnabled(target) }.getOrDefault(false)
                        if (!ok) cameraOn = !target
                    }
                }
            }
        }
    }
}

@Composable
private fun RoundControl(icon: ImageVector, label: String, active: Boolean, onTap: () -> Unit) {
    // An active control gets a translucent background with a white icon, and an inactive one gets
    // white with a black icon. The translated label is applied through `press`, which is why the
    // icon has no description.
    Box(
        Modifier.size(56.dp).clip(CircleShape)
            .background(if (active) Color.White.copy(alpha = 0.2f) else Color.White)
            .press(Sw.t(label), onClick = onTap),
        contentAlignment = Alignment.Center
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(24.dp), tint = if (active) Color.White else Color.Black)
    }
}

/** Hosts a LiveKit [VideoTrack] in a renderer view, keeping it attached
 *  across recompositions and releasing it when the view leaves. */
@Composable
private fun TrackView(room: Room, track: VideoTrack, mirror: Boolean, modifier: Modifier) {
    // Records which view and track are linked, so `update` rewires only when the track changes and
    // disposal knows what to detach.
    val attached = remember { mutableStateOf<Pair<TextureViewRenderer, VideoTrack>?>(null) }
    DisposableEffect(Unit) {
        onDispose {
            // Detaches the renderer from its track before releasing the view.
            attached.value?.let { (view, trk) ->
                trk.removeRenderer(view)
                view.release()
            }
            attached.value = null
        }
    }
    AndroidView(
        modifier = modifier,
        factory = { viewContext ->
            TextureViewRenderer(viewContext).apply {
                // Initialises the renderer against the room before any track draws to it.
                // Mirroring is requested only for the local preview.
                room.initVideoRenderer(this)
                setMirror(mirror)
            }
        },
        update = { view ->
            if (attached.value?.second !== track) {
                attached.value?.second?.removeRenderer(view)
                track.addRenderer(view)
                attached.value = view to track
            }
        }
    )
}
