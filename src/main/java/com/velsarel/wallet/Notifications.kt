package com.velsarel.wallet

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.coroutines.cancellation.CancellationException

/** Notification bell with a badge showing the unread count (capped at "9+").
 *  Tapping calls [onClick]. */
@Composable
fun NoticeBell(store: Store, onClick: () -> Unit) {
    val unread = store.unreadNotices
    Box(
        modifier = Modifier.semantics {
            contentDescription =
                if (unread > 0) Sw.t("Notifications, %d unread", unread)
                else Sw.t("Notifications")
        },
        contentAlignment = Alignment.Center,
    ) {
        CircleButton(Icons.Outlined.Notifications, "Notifications", 36, onClick = onClick)
        if (unread > 0) {
            T(
                if (unread > 9) "9+" else "$unread", 11, FontWeight.Bold, color = Color.White,
                modifier = Modifier.align(Alignment.TopEnd).offset(x = (-4).dp, y = 6.dp)
                    .clip(CircleShape).background(K.negative).widthIn(min = 18.dp)
                    .padding(horizontal = 5.dp, vertical = 1.dp),
            )
        }
    }
}

/** Notice kinds that flag a problem; their unread dot uses the negative
 *  color. Anything else uses [V29.lime]. */
private val PROBLEM_KINDS = setOf(
    "money_in_failed", "payout_failed",
    "ticket_failed", "order_declined", "order_cancelled", "booking_declined",
    "ride_no_show", "family_short", "shop_problem_ping", "id_expiry",
)

/** Notification history sheet: fetches the first page on open; tapping a
 *  row marks it read and opens its link. */
@Composable
fun NotificationsSheet(store: Store, go: (DeepLink) -> Unit, close: () -> Unit) {
    val load = remember { mutableStateOf<NLoad>(NLoad.Loading) }
    val attempt = remember { mutableIntStateOf(0) }
    val loadingMore = remember { mutableStateOf(false) }
    val actionError = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    suspend fun fetch() = notificationsFetch(store, load)

    // Load on open and on every retry.
    LaunchedEffect(attempt.intValue) {
        try {
            fetch()
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            // Keep the rows on a failed reload; only fall back to the full
            // failure state when there's nothing on screen.
            if (load.value !is NLoad.Ready) load.value = NLoad.Failed("Couldn't load notifications. Check your connection and try again.")
        }
    }

    // Pull-to-refresh and the retry button re-run the page-one fetch above.
    val ready = load.value as? NLoad.Ready
    SheetFrame(
        "Notifications", "Close" to close,
        actions = if (ready?.items?.any { !it.read } == true) {
            {
                BarButton("Mark all read", {
                    actionError.value = null
                    scope.launch { markNoticesRead(store, load, actionError) }
                })
            }
        } else null,
        scroll = false,
    ) {
        RideRefresh(onRefresh = { fetch() }, modifier = Modifier.weight(1f)) {
        Column(Modifier.fillMaxSize()) {
            actionError.value?.let { FormError(it) }
        when (val l = load.value) {
        is NLoad.Loading -> LazyColumn(Modifier.fillMaxSize()) { items(4) { Column { promoShimmer(); HorizontalDivider(color = K.hairline) } } }
        is NLoad.Failed -> ErrorPanel(l.error) { attempt.intValue += 1 }
        is NLoad.Ready -> {
            if (l.items.isEmpty()) {
                Column(Modifier.fillMaxSize().padding(28.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(Icons.Outlined.Notifications, contentDescription = null, tint = K.secondary, modifier = Modifier.size(40.dp))
                    Spacer(Modifier.height(10.dp))
                    T("You're all caught up", 15, FontWeight.SemiBold, K.secondary)
                    T("Ride receipts, booking updates and more discounts show up here.", 13, color = K.secondary)
                }
            } else {
                LazyColumn(Modifier.fillMaxSize()) {
                    itemsIndexed(l.items, key = { _, n -> n.id.toString() }) { i, n ->
                        NoticeRow(n) { tap(scope, go, load, store, context, n) }
                        HorizontalDivider(color = K.hairline)
                        if (i == l.items.lastIndex && l.next != null) LaunchedEffect(Unit) {
                            if (!loadingMore.value) {
                                loadingMore.value = true
                                loadMoreNotices(store, l.next, load, "Couldn't load more notifications. Try again.", actionError, loadingMore)
                            }
                        }
                    }
                    if (loadingMore.value) item {
                        Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp, color = K.ink)
                        }
                    }
                }
            }
        }
        }
    }
    }
    }
}

// Fetches page one and updates the unread count.
suspend fun notificationsFetch(store: Store, load: MutableState<NLoad>) {
    val page = Notices.page(store.api)
    store.unreadNotices = page.unread
    load.value = NLoad.Ready(page.items, page.next)
}

/** Maps every loaded row through [transform] — used by the optimistic
 *  read-flag flips. */
fun notificationsReplace(load: MutableState<NLoad>, transform: Notice.() -> Notice) {
    val ready = load.value as? NLoad.Ready
    if (ready != null) load.value = ready.copy(items = ready.items.map(transform))
}

/** A tapped row: marks it read and opens its link. */
fun tap(scope: CoroutineScope, go: (DeepLink) -> Unit, load: MutableState<NLoad>, store: Store, context: Context, n: Notice) {
    // Optimistic: clear the row's dot now, mirror the count
    // from the server's reply.
    if (!n.read) {
        notificationsReplace(load) { if (id == n.id) copy(read = true) else this }
        scope.launch {
            runCatching { Notices.markRead(store.api, listOf(n.id)) }
                .onSuccess { store.unreadNotices = it }
        }
    }
    val link = Notices.link(n)
    if (link != null) go(link)
    else n.url?.let {
        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) }
    }
}

/** Pull-to-refresh around [content]: the spinner shows while [onRefresh] runs. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RideRefresh(onRefresh: suspend () -> Unit, modifier: Modifier = Modifier, content: @Composable BoxScope.() -> Unit) {
    val scope = rememberCoroutineScope()
    val refreshing = remember { mutableStateOf(false) }
    PullToRefreshBox(refreshing.value, {
        scope.launch { refreshing.value = true; try { runCatching { onRefresh() } } finally { refreshing.value = false } }
    }, modifier, content = content)
}

/** A grey placeholder row while the first page loads. */
@Composable
fun promoShimmer() {
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Box(Modifier.fillMaxWidth(0.5f).height(14.dp).clip(CircleShape).background(K.hairline))
        Box(Modifier.fillMaxWidth(0.8f).height(12.dp).clip(CircleShape).background(K.hairline))
    }
}

@Composable
internal fun NoticeRow(n: Notice, onClick: () -> Unit) {
    // Time of day in the device's time zone.
    val time = DateTimeFormatter.ofPattern("HH:mm").format(n.at.atZone(ZoneId.systemDefault()))
    Row(
        Modifier.fillMaxWidth().heightIn(min = 56.dp)
            .press(n.title, scale = 0.98f, onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            Modifier.padding(top = 6.dp).size(8.dp).clip(CircleShape)
                .background(
                    if (n.read) Color.Transparent
                    else if (n.kind in PROBLEM_KINDS) K.negative else V29.lime
                )
                .border(1.dp, if (n.read) Color.Transparent else V29.ink.copy(alpha = 0.25f), CircleShape)
                .semantics { if (!n.read) contentDescription = Sw.t("Unread") },
        )
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                T(n.title, 15, if (n.read) FontWeight.Medium else FontWeight.SemiBold, modifier = Modifier.weight(1f))
                T(time, 12, color = K.secondary)
            }
            T(n.body, 14, color = K.secondary)
        }
    }
}
