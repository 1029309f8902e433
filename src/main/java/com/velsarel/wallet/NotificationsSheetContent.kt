/*
 * Draws the notifications sheet body from state holders that the caller owns and passes in. The
 * current load state picks what is drawn: a spinner, an error card with a retry button, an empty
 * card, or the notices grouped by day. Retry, row taps and "Load more" change that state only
 * through the shared holders, the reload counter, tap and loadMoreNotices.
 */
package com.velsarel.wallet

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Scrollable body of the notifications sheet: an optional action error, then the
// loading, failed, empty or day-grouped notices state.
internal class NotificationsSheetContent(
    private val actionError: MutableState<String?>,
    private val load: MutableState<NLoad>,
    private val reload: MutableIntState,
    private val scope: CoroutineScope,
    private val store: Store,
    private val go: (DeepLink) -> Unit,
    private val ctx: Context,
    private val more: MutableState<Boolean>,
    private val failed: String,
) {
    @Composable
    operator fun invoke() {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Drawn above every load state, so an error from loading more stays visible next to
            // the list that is already shown; the text goes through Sw.t before display.
            actionError.value?.let { FormError(Sw.t(it)) }
            // Binding the value to l lets the branches below use error, items and next through
            // smart casts.
            when (val l = load.value) {
                NLoad.Loading -> Box(Modifier.fillMaxWidth().padding(40.dp), Alignment.Center) {
                    CircularProgressIndicator(color = k.ink)
                }
                is NLoad.Failed -> Column(Modifier.fillMaxWidth().kitCard()
                    .padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    T(l.error, 14, color = k.negative)
                    // Setting Loading first swaps the card for the spinner at once. Incrementing
                    // reload changes the counter on every tap, so code that watches it sees a
                    // change even after the same failure twice.
                    OutlinePill("Try again", onClick = { load.value = NLoad.Loading; reload.intValue += 1 })
                }
                is NLoad.Ready -> if (l.items.isEmpty()) {
                    Column(Modifier.fillMaxWidth().kitCard()
                        .padding(20.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Icon(Icons.Outlined.Notifications, null, Modifier.size(28.dp), tint = k.text)
                        T("No notifications yet", 17, weight = FontWeight.SemiBold)
                        T("Money in, payments, orders and messages from VelsaRel will show here.",
                            14, color = k.secondary)
                    }
                } else {
                    // byDay returns (label, rows) pairs, and each pair becomes a section label
                    // over its own card.
                    Notices.byDay(l.items).forEach { (label, rows) ->
                        SectionLabel(label, Modifier.padding(start = 4.dp, top = 4.dp))
                        Column(Modifier.fillMaxWidth().kitCard()) {
                            // The index only places dividers between rows, so 3 rows get 2
                            // hairlines.
                            rows.forEachIndexed { i, n ->
                                if (i > 0) Hairline(Modifier.padding(start = 16.dp))
                                NoticeRow(n) {
                                    // tap receives the load holder and the store, so a tap can
                                    // change the shown list as well as navigate.
                                    tap(scope, go, load, store, ctx, n)
                                }
                            }
                        }
                    }
                    // When next is null there are no further pages, so the button is not drawn.
                    l.next?.let { nxt ->
                        OutlinePill(if (more.value) "Loading…" else "Load more", onClick = {
                            if (!more.value) {
                                // more blocks a second launch: while it is true, taps do nothing
                                // and the label reads "Loading…". Clearing actionError removes the
                                // previous error first. Resetting more is left to loadMoreNotices,
                                // which receives the holder.
                                more.value = true; actionError.value = null
                                // The request runs on the scope passed in, using the nxt cursor,
                                // with failed as the error text.
                                scope.launch { loadMoreNotices(store, nxt, load, failed, actionError, more) }
                            }
                        })
                    }
                }
            }
        }
    }

}
