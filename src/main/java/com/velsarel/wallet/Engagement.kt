/*
 * Wraps the server's engagement endpoints as suspend extensions on Api: each one builds a query or
 * JSON body, calls `call`, and parses the reply into EngagementRoom, EngagementMessage or
 * OtherPosition values. EngagementSheet puts them together on one screen. A loop polls every four
 * seconds for the room, new messages, the other party's position and the call status, and stores
 * them in remembered Compose state that the dialogs, buttons and composer also read and write.
 * Sending, reporting and starting or answering a call run in the sheet's coroutine scope. While a
 * call pass is held, or the safety flag is set once the room has loaded, the sheet is replaced by
 * another screen. BarIcon is the round toolbar button used for the sheet's actions.
 */
package com.velsarel.wallet

import android.Manifest
import android.content.Intent
import android.location.Location
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

// Trip chat, location sharing and video calls for an engagement room.

suspend fun Api.engagement(room: String): EngagementRoom {
    // Looks up one room by its id. The reply must contain a "room" object, or getJSONObject throws
    // JSONException to the caller.
    val data = call("GET", "api/v1/engagements", query = mapOf("room" to room))
    return EngagementRoom.parse(data.getJSONObject("room"))
}

/**
 * Lists the rooms for a trip. The id is sent as its decimal string form in the query.
 */
suspend fun Api.engagements(tripId: Int): List<EngagementRoom> {
    val data = call("GET", "api/v1/engagements", query = mapOf("tripId" to "$tripId"))
    return data.optJSONArray("rooms").objects().map { EngagementRoom.parse(it) }
}

/**
 * Returns the messages after the given seq, paired with the chat-open flag. The sheet passes the
 * highest seq it has polled, or 0 before any.
 */
suspend fun Api.engagementMessages(room: String, after: Int): Pair<List<EngagementMessage>, Boolean> {
    val data = call(
        "GET",
        "api/v1/engagements/messages",
        query = mapOf("room" to room, "after" to "$after")
    )
    // The seq field is required, so getInt throws if it is missing. Text and time default to empty
    // strings and mine defaults to false through the opt getters.
    val messages = data.optJSONArray("messages").objects().map {
        EngagementMessage(
            it.getInt("seq"),
            it.optString("text"),
            it.optString("at"),
            it.optBoolean("mine")
        )
    }
    // When the server omits chatOpen it counts as true, so a missing field never hides the
    // composer.
    return messages to data.optBoolean("chatOpen", true)
}

suspend fun Api.sendEngagementMessage(room: String, text: String): EngagementMessage {
    val body = JSONObject().put("room", room).put("text", text)
    val data = call("POST", "api/v1/engagements/messages", body = body)
    val it = data.getJSONObject("message")
    // Returns the server's copy of the message, with its assigned seq, so the sheet can tell it
    // apart from the same message arriving in a later poll.
    return EngagementMessage(it.getInt("seq"), it.optString("text"), it.optString("at"), it.optBoolean("mine"))
}

/**
 * Returns whether location is available here and the other party's position. The position is null
 * when the reply carries no "other" object.
 */
suspend fun Api.engagementLocation(room: String): Pair<Boolean, OtherPosition?> {
    val data = call(
        "GET",
        "api/v1/engagements/location",
        query = mapOf("room" to room, "lastSeen" to "1")
    )
    val other = data.optJSONObject("other")?.let {
        // Latitude and longitude are required. secondsAgo falls back to 0 when absent.
        OtherPosition(it.getDouble("lat"), it.getDouble("lng"), it.optInt("secondsAgo"))
    }
    return data.optBoolean("available") to other
}

suspend fun Api.shareLocation(room: String, lat: Double, lng: Double, heading: Float?) {
    val body = JSONObject().put("room", room).put("lat", lat).put("lng", lng)
    // The heading is sent only when it is known and non-negative. For example, null or -1f leave
    // the field out, while 90f is sent as 90.0.
    if (heading != null && heading >= 0) body.put("heading", heading.toDouble())
    call("POST", "api/v1/engagements/location", body = body)
}

suspend fun Api.stopSharingLocation(room: String) {
    // Ends sharing for this room on the server. The room goes in the query because this is a
    // DELETE with no body.
    call("DELETE", "api/v1/engagements/location", query = mapOf("room" to room))
}

suspend fun Api.reportEngagement(room: String, reason: String) {
    // The reason is sent as given. The sheet trims it and caps it at 500 characters before calling
    // this.
    call("POST", "api/v1/engagements/report", body = JSONObject().put("room", room).put("reason", reason))
}

suspend fun Api.tripShareLink(room: String): String {
    val body = JSONObject().put("room", room)
    val url = call("POST", "api/v1/engagements/share", body = body).getString("url")
    // The server's URL is returned unchanged unless Sw.on is true, in which case "?lang=sw" is
    // appended.
    return url + if (Sw.on) "?lang=sw" else ""
}

/**
 * All state below is remembered for this composition. The polling loop, the dialogs and the
 * composer all write into the same variables, and every change recomposes the sheet.
 */
@Composable
fun EngagementSheet(store: Store, roomId: String, close: () -> Unit, open: (Sheet) -> Unit) {
    var room by remember { mutableStateOf<EngagementRoom?>(null) }
    var messages by remember { mutableStateOf(listOf<EngagementMessage>()) }
    // Highest seq any poll has returned. It only grows and is the `after` value for the next poll.
    var polledSeq by remember { mutableStateOf(0) }
    // Starts true so the composer shows before the first poll. It becomes false when a poll says
    // so or when a report succeeds.
    var chatOpen by remember { mutableStateOf(true) }
    var available by remember { mutableStateOf(false) }
    var other by remember { mutableStateOf<OtherPosition?>(null) }
    var draft by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var reporting by remember { mutableStateOf(false) }
    // When true and the room has loaded, the whole sheet is replaced by RideSafetySheet until its
    // close callback clears the flag.
    var safety by remember { mutableStateOf(false) }
    var reportText by remember { mutableStateOf("") }
    // Holds the latest permission result and shows a warning under the location buttons.
    var denied by remember { mutableStateOf(false) }
    // Last known call status. A failed or null status request keeps the previous value.
    var call by remember { mutableStateOf<CallStatus?>(null) }
    // Non-null while in a call. It triggers the early return into VideoCallScreen.
    var pass by remember { mutableStateOf<CallPass?>(null) }
    var joining by remember { mutableStateOf(false) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()

    // On a grant this starts live sharing for this room, which is the same call the share button
    // makes. A refusal only records the denial.
    val askLocation = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        denied = !granted
        if (granted) LiveLocation.start(context, store.api, roomId)
    }

    // Asks the server for a call pass ("start" or "answer") and opens the call screen with it.
    fun joinCall(action: String) {
        // joining is set before the request and cleared after it, whatever the outcome. This keeps
        // Video call and Answer disabled so a second pass is not requested meanwhile.
        joining = true
        scope.launch {
            runCatching { store.api.callPass(roomId, action) }
                .onSuccess { pass = it }
                .onFailure {
                    error = Sw.t("Couldn't start the call. Check your connection and try again.")
                }
            joining = false
        }
    }

    // Keyed on roomId, so the loop is cancelled when the sheet leaves composition and restarts for
    // a new room. The room itself is fetched only while it is still null. Every pass then fetches
    // messages, location and call status in that order, so an exception in an earlier step skips
    // the later ones until the next pass.
    LaunchedEffect(roomId) {
        while (true) {
            try {
                if (room == null) room = store.api.engagement(roomId)
                // Passes the highest seq a poll has returned, or 0 when there is none yet, so each
                // poll asks only for what came after it. Locally sent messages do not move it.
                val (more, open) = store.api.engagementMessages(roomId, polledSeq)
                // Merges by seq so locally sent messages that the poll returns again appear once.
                // Example: local seqs 1, 2, 5 with polledSeq 2, and the poll returns 3, 4, 5; seen
                // is {1, 2, 5}, so 3 and 4 are added and the sorted list is 1 to 5.
                val seen = messages.map { it.seq }.toSet()
                messages = (messages + more.filterNot { it.seq in seen }).sortedBy { it.seq }
                // Continuing that example, polledSeq becomes 5. An empty poll leaves it as it was,
                // so it never goes backwards.
                polledSeq = maxOf(polledSeq, more.maxOfOrNull { it.seq } ?: 0)
                chatOpen = open
                val (isAvailable, position) = store.api.engagementLocation(roomId)
                available = isAvailable
                other = position
                // A call-status failure is swallowed here so it cannot abort the pass. A failed or
                // null result keeps the old status.
                call = runCatching { store.api.callStatus(roomId) }.getOrNull() ?: call
                // Cleared only after a whole pass succeeds, so a send or report error stays
                // visible until then.
                error = null
            } catch (e: ApiError) {
                // No access to this room any more: show why and stop polling.
                if (e.status == 403 || e.status == 404) {
                    error = e.message
                    // Ends the loop for good. No further polls run unless the effect restarts with
                    // a new roomId.
                    return@LaunchedEffect
                }
            } catch (_: Exception) {
                // Anything else is tried again on the next poll.
            }
            // The wait runs after every pass, including failed ones, except for the 403/404 exit
            // above.
            delay(4000)
        }
    }

    // Keyed on the count, so it scrolls to the newest message whenever messages are added. A list
    // replaced at the same size does not scroll.
    LaunchedEffect(messages.size) {
        if (messages.isNotEmpty()) listState.animateScrollToItem(messages.size - 1)
    }

    if (reporting) {
        AlertDialog(
            onDismissRequest = { reporting = false },
            confirmButton = {
                TextButton(onClick = {
                    reporting = false
                    scope.launch {
                        // The dialog is already closed when this runs, so a failure shows only on
                        // the error line under the conversation.
                        runCatching { store.api.reportEngagement(roomId, reportText.trim()) }
                            .onSuccess {
                                reportText = ""
                                // Closes the composer at once instead of waiting for a poll. Live
                                // location is stopped only if it belongs to this room, so sharing
                                // in another room keeps running.
                                chatOpen = false
                                if (LiveLocation.room == roomId) LiveLocation.stop(context, store.api)
                            }
                            .onFailure { error = it.message }
                    }
                }) { T("Send report", 14, FontWeight.SemiBold) }
            },
            dismissButton = {
                TextButton(onClick = { reporting = false }) { T("Cancel", 14) }
            },
            title = { T("Report this conversation", 16, FontWeight.SemiBold) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    T(
                        "Tembea staff will read this conversation. Neither of you can send messages or share location here after this.",
                        14
                    )
                    // Input is cut to 500 characters as it is typed.
                    InputBox(
                        reportText,
                        { reportText = it.take(500) },
                        Sw.t("What happened?"),
                        size = 15,
                        background = k.background
                    )
                }
            }
        )
    }

    // While a pass is held, only the call screen composes. Its end callback clears the pass and
    // refreshes the call status; if that refresh fails, the old status stays until the next poll.
    pass?.let { video ->
        VideoCallScreen(store, video, roomId, room?.otherName ?: "") {
            pass = null
            scope.launch {
                runCatching { store.api.callStatus(roomId) }.onSuccess { call = it }
            }
        }
        return
    }

    // The safety flag takes effect only once the room has loaded. Before that, the sheet shows as
    // usual.
    room?.takeIf { safety }?.let { RideSafetySheet(store, it, open) { safety = false }; return }

    SheetFrame(room?.otherName ?: Sw.t("Messages"), "Close" to close, scroll = false, actions = {
        if (call?.available == true && call?.state != "incoming") {
            BarIcon(Icons.Filled.Videocam, "Video call", enabled = !joining) {
                joinCall("start")
            }
        }
        var menu by remember { mutableStateOf(false) }
        Box {
            BarIcon(Icons.Filled.MoreHoriz, "More") { menu = true }
            DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                DropdownMenuItem(
                    text = { T("Report", 14) },
                    onClick = { menu = false; reporting = true }
                )
                DropdownMenuItem(text = { T("Safety", 14) }, onClick = { menu = false; safety = true })
            }
        }
    }) {
            // Incoming call: decline or answer.
            call?.let { status ->
                if (status.state == "incoming") {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .background(k.surface)
                            .padding(horizontal = 16.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        Icon(Icons.Filled.Videocam, null, Modifier.size(20.dp), tint = k.text)
                        // The caller's name falls back to the room's otherName, then to an empty
                        // string.
                        T(
                            Sw.t(
                                "%s is calling",
                                status.fromName ?: (room?.otherName ?: "")
                            ),
                            14,
                            FontWeight.SemiBold,
                            modifier = Modifier.weight(1f)
                        )
                        Box(
                            Modifier
                                .heightIn(min = 48.dp)
                                .press(Sw.t("Decline")) {
                                    // The decline result is ignored and the banner is cleared
                                    // locally either way. The next poll's call status can bring it
                                    // back.
                                    scope.launch {
                                        runCatching { store.api.callPass(roomId, "decline") }
                                        call = null
                                    }
                                },
                            contentAlignment = Alignment.Center
                        ) {
                            T("Decline", 14, FontWeight.SemiBold)
                        }
                        Box(Modifier.width(110.dp)) {
                            // Disabled while a pass request from either button is in flight.
                            PrimaryPill("Answer", !joining) {
                                joinCall("answer")
                            }
                        }
                    }
                }
            }

            // Location is only offered when the room is open for it.
            room?.let { current ->
                if (current.locationOpen && available) {
                    Column(
                        Modifier.padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // A local copy of the state, so the null checks below smart-cast.
                        val position = other
                        val mine = LiveLocation.position
                        // A distance is computed only when both positions are known.
                        // distanceBetween writes metres into results[0], which
                        // EngagementRules.distance then receives. Otherwise the status line gets
                        // null.
                        val distance = if (position != null && mine != null) {
                            val metres = FloatArray(1)
                            Location.distanceBetween(
                                mine.latitude, mine.longitude, position.lat, position.lng, metres
                            )
                            EngagementRules.distance(metres[0])
                        } else null
                        T(
                            EngagementRules.statusLine(current, position, distance),
                            14,
                            FontWeight.SemiBold
                        )

                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            // True only when LiveLocation is active for this room. Sharing in
                            // another room still shows "Share my location" here, and pressing it
                            // starts sharing for this room.
                            val sharing = LiveLocation.room == roomId
                            OutlinePill(
                                if (sharing) "Stop sharing" else "Share my location",
                                modifier = Modifier.weight(1f)
                            ) {
                                if (sharing) {
                                    LiveLocation.stop(context, store.api)
                                } else if (!LiveLocation.start(context, store.api, roomId)) {
                                    askLocation.launch(Manifest.permission.ACCESS_FINE_LOCATION)
                                }
                            }
                            // Navigation is offered only once the other party's position is known.
                            if (position != null) {
                                PrimaryPill(
                                    if (current.walks) "Walk there" else "Drive there",
                                    modifier = Modifier.weight(1f)
                                ) {
                                    // Turn-by-turn navigation first, a plain map pin if that can't open.
                                    val mode = if (current.walks) "w" else "d"
                                    val intent = Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse("google.navigation:q=${position.lat},${position.lng}&mode=$mode")
                                    )
                                    // If opening the navigation URI throws, a plain geo URI is
                                    // used with the name URL-encoded as its label. Example: for
                                    // 1.5, 2.5 it is "geo:1.5,2.5?q=1.5,2.5(Name)".
                                    if (runCatching { context.startActivity(intent) }.exceptionOrNull() != null) {
                                        context.startActivity(
                                            Intent(
                                                Intent.ACTION_VIEW,
                                                Uri.parse(
                                                    "geo:${position.lat},${position.lng}?q=${position.lat},${position.lng}(" +
                                                        Uri.encode(current.otherName) + ")"
                                                )
                                            )
                                        )
                                    }
                                }
                            }
                        }
                        // Shows the result of the last permission request, so it stays visible
                        // until a later request is granted.
                        if (denied) {
                            T(
                                "Location is off for Tembea. Turn it on in Settings to share.",
                                12,
                                color = k.negative
                            )
                        }
                    }
                }
            }

            // The conversation itself.
            LazyColumn(
                Modifier.weight(1f).fillMaxWidth(),
                state = listState,
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // A placeholder item is shown only while there are no messages.
                if (messages.isEmpty()) {
                    item {
                        T(
                            "Say hello. Your taxi man is usually closer than he looks.",
                            13,
                            color = k.secondary,
                            modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp)
                        )
                    }
                }
                // Keyed on seq. The merge in the poll and the check in send keep seqs unique,
                // because duplicate keys make LazyColumn throw.
                items(messages, key = { it.seq }) { message ->
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = if (message.mine) Arrangement.End else Arrangement.Start
                    ) {
                        T(message.text, 14)
                    }
                }
            }

            // Composer, or a note once the chat is closed.
            Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Any error sits above both the composer and the closed note.
                error?.let { T(it, 12, color = k.negative) }
                if (chatOpen) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The draft is cut to 1000 characters as it is typed.
                        InputBox(
                            draft,
                            { draft = it.take(1000) },
                            Sw.t("Message"),
                            size = 15,
                            radius = 20.dp,
                            height = 44.dp,
                            modifier = Modifier.weight(1f)
                        )
                        // Blocks a second send while one is in flight, and blocks sends of
                        // whitespace alone.
                        val canSend = !sending && draft.isNotBlank()
                        Box(
                            Modifier
                                .size(44.dp)
                                .clip(CircleShape)
                                .background(k.ink.copy(alpha = if (canSend) 1f else 0.3f))
                                .press(Sw.t("Send"), enabled = canSend) {
                                    // The trimmed text is captured when Send is pressed. The draft
                                    // is cleared only on success, so a failed message stays in the
                                    // box to retry.
                                    val text = draft.trim()
                                    sending = true
                                    error = null
                                    scope.launch {
                                        runCatching { store.api.sendEngagementMessage(roomId, text) }
                                            .onSuccess { message ->
                                                if (messages.none { it.seq == message.seq }) messages = messages + message
                                                draft = ""
                                            }
                                            .onFailure {
                                                error = Sw.t("Couldn't send that. Check your connection and try again.")
                                            }
                                        sending = false
                                    }
                                },
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(Icons.Filled.ArrowUpward, null, Modifier.size(18.dp), tint = k.onInk)
                        }
                    }
                } else {
                    // Replaces the composer once the chat is closed by a poll or by a successful
                    // report.
                    T(
                        "This conversation has ended.",
                        13,
                        color = k.secondary
                    )
                }
            }
    }
}

/**
 * A 48 dp circle holding a 20 dp icon with no content description of its own. The label goes
 * through Sw.t to press, together with enabled and onClick.
 */
@Composable
fun BarIcon(icon: ImageVector, label: String, enabled: Boolean = true, onClick: () -> Unit) {
    Box(
        Modifier
            .size(48.dp)
            .clip(CircleShape)
            .background(k.surface)
            .border(1.dp, k.hairline, CircleShape)
            .press(Sw.t(label), enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Icon(icon, null, Modifier.size(20.dp), tint = k.text)
    }
}
