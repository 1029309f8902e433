/*
 * Renders a circle's group chat, with a polled message list, a composer, a red-packet sheet and a
 * report dialog. A LaunchedEffect keyed on tick fetches messages every four seconds, and changing
 * tick cancels that loop and starts a fresh one that fetches at once. The claiming, error, notice
 * and tick values are kept as MutableState holders so they can be passed to GroupChatItemContent,
 * which reads and writes them for each row. Sending appends the server's reply locally. The next
 * poll then replaces the whole list.
 */
package com.velsarel.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Email
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
internal fun GroupChatSheet(store: Store, circle: Circle, onClose: () -> Unit) {
    // Each successful poll replaces this list with the server's list. A send only appends one
    // message, and that message stays until the next poll.
    var messages by remember { mutableStateOf<List<GroupMessage>>(emptyList()) }
    var draft by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    // The holder is kept next to the delegate because row content receives the holder itself. The
    // same applies to error, notice and tick below.
    val claimingState = remember { mutableStateOf<String?>(null) }
    var claiming by claimingState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val noticeState = remember { mutableStateOf<String?>(null) }
    var notice by noticeState
    var packetSheet by remember { mutableStateOf(false) }
    var reporting by remember { mutableStateOf(false) }
    var reportText by remember { mutableStateOf("") }
    val tickState = remember { mutableIntStateOf(0) }
    var tick by tickState
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()

    // Only members whose status is exactly "joined" are counted. This count gates the packet
    // button and is passed to RedPacketSheet.
    val joined = circle.members.count { it.status == "joined" }

    // Poll the group's messages every four seconds; a new tick restarts the loop.
    LaunchedEffect(tick) {
        while (true) {
            try {
                messages = store.api.groupMessages(circle.id, 0)
            } catch (e: ApiError) {
                // 403/404 stop polling and show the error.
                if (e.status == 403 || e.status == 404) {
                    // Returning ends the loop for good. Polling resumes only when tick changes,
                    // for example after a packet is sent or a claim is made.
                    error = e.message
                    return@LaunchedEffect
                }
            } catch (_: Exception) { /* keep showing what we have */ }
            // The delay also runs after a non-fatal failure, so a failed poll is retried four
            // seconds later.
            delay(4000)
        }
    }

    // Keep the newest message in view.
    LaunchedEffect(messages.size) {
        // Keyed on size, so a poll that returns the same number of messages does not scroll. With
        // 12 messages the list scrolls to index 11.
        if (messages.isNotEmpty()) listState.animateScrollToItem(messages.size - 1)
    }

    // Both effects are registered before this return, so polling keeps running while the packet
    // sheet replaces the chat.
    if (packetSheet) {
        RedPacketSheet(store, circle, joined, { packetSheet = false }, {
            // Packet sent: close the sheet and restart polling.
            packetSheet = false
            // Incrementing tick restarts the polling effect, so fresh messages are fetched
            // immediately instead of after the remaining delay.
            tick += 1
        })
        // The early return means nothing below is drawn while the sheet is open, including the
        // report dialog.
        return
    }

    // Unlike the packet sheet, the dialog does not return early. It is shown on top of the chat
    // frame composed below.
    if (reporting) {
        AlertDialog(
            onDismissRequest = { reporting = false },
            confirmButton = {
                TextButton(onClick = {
                    reporting = false
                    scope.launch {
                        try {
                            // The draft is read when the coroutine runs. It is not cleared
                            // afterwards, so reopening the dialog shows the same text.
                            val text = reportText.trim()
                            store.api.reportGroup(circle.id, text)
                            notice = "Thanks — our team will review this chat."
                        } catch (e: ApiError) {
                            error = e.message
                        } catch (_: Exception) {
                            error = "Couldn't send — check your connection"
                        }
                    }
                }) { T(Sw.t("Report"), 14) }
            },
            dismissButton = {
                TextButton(onClick = { reporting = false }) { T(Sw.t("Cancel"), 14) }
            },
            title = { T(Sw.t("Report chat"), 16) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    T(
                        "Harbor staff will read this group's messages. The chat stays open for the group.",
                        14,
                    )
                    InputBox(
                        reportText,
                        { reportText = it.take(500) },
                        Sw.t("What happened?"),
                        size = 15,
                        background = K.background,
                    )
                }
            },
        )
    }

    SheetFrame(circle.name, "Report" to { reporting = true }, "Close" to onClose, false) {
        // Messages.
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            state = listState,
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // A placeholder row appears only while no messages have loaded.
            if (messages.isEmpty()) {
                item { T(Sw.t("No messages yet"), 14) }
            }
            // Keys must be unique within the list, so each message needs a distinct seq. A claim
            // (GroupChatClaimAction) shows what came in, refreshes the wallet and bumps tick, which
            // restarts polling so the packet's new state shows at once.
            val rows = messages
            items(rows.size, key = { rows[it].seq }) {
                // GroupChatItemContent returns a function, which is called here with the item
                // scope and the row index.
                GroupChatItemContent(rows, scope, store, circle, claimingState, errorState, noticeState, tickState)(this, it)
            }
        }
        // Composer.
        Column(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            notice?.let { T(it, size = 12, weight = FontWeight.SemiBold, color = K.positive) }
            error?.let { T(it, size = 12, color = K.negative) }
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (joined >= 3) {
                    // Red packets need at least three joined members.
                    Box(
                        modifier = Modifier
                            .size(44.dp)
                            .clip(CircleShape)
                            .background(packetRed)
                            .press(Sw.t("Send a red packet")) { packetSheet = true },
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(Icons.Filled.Email, null, Modifier.size(18.dp), Color.White)
                    }
                }
                InputBox(
                    draft,
                    { draft = it.take(1000) },
                    Sw.t("Message"),
                    size = 15,
                    radius = 20.dp,
                    height = 44.dp,
                    modifier = Modifier.weight(1f),
                )
                // Sending is blocked while a request is in flight, which prevents double sends. It
                // is also blocked when the draft is empty or whitespace.
                val canSend = !sending && draft.isNotBlank()
                Box(
                    modifier = Modifier
                        .size(44.dp)
                        .clip(CircleShape)
                        .background(K.ink.copy(alpha = if (canSend) 1f else 0.3f))
                        .press(Sw.t("Send"), enabled = canSend) {
                            // The trimmed text is captured before launching, so edits made during
                            // the request do not change what is sent.
                            val text = draft.trim()
                            sending = true
                            error = null
                            scope.launch {
                                try {
                                    val msg = store.api.sendGroupMessage(circle.id, text)
                                    // A poll may already have delivered this message. Skipping a
                                    // duplicate seq keeps the LazyColumn keys unique.
                                    if (messages.none { it.seq == msg.seq }) messages = messages + msg
                                    draft = ""
                                } catch (e: ApiError) {
                                    error = e.message
                                } catch (_: Exception) {
                                    error = "Couldn't send — check your connection"
                                } finally {
                                    // Runs on success and on every failure, so the send button is
                                    // re-enabled in both cases.
                                    sending = false
                                }
                            }
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Filled.ArrowUpward, null, Modifier.size(18.dp), K.onInk)
                }
            }
        }
    }
}

/**
 * Fill color of the round red-packet button in the composer.
 */
private val packetRed = Color(0xFFC8102E)
