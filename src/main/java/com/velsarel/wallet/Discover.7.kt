/*
 * Lets the user step through days and choose a free booking time for a listing. Each change of
 * date or start fetches that day's free times from the store's API, then shows a spinner, an error
 * message, an empty notice, or a grid of time buttons four to a row. The caller owns the selection
 * through picked and onPicked, and the picker clears it when the new day's times no longer include
 * it.
 */
package com.velsarel.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import kotlin.coroutines.cancellation.CancellationException

@Composable internal fun TimePicker(store: Store, listing: MarketListing, label: String, date: LocalDate, onDateChange: (LocalDate) -> Unit, picked: String?, onPicked: (String?) -> Unit, start: String?, minDate: LocalDate, maxDate: LocalDate) {
    var times by remember { mutableStateOf<List<String>>(emptyList()) }
    var loading by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf<String?>(null) }
    // Keyed on date and start only, so changing either cancels the running fetch and starts a new
    // one, while changes to other parameters reuse the last result.
    LaunchedEffect(date, start) {
        loading = true; failed = null
        // Cancellation is rethrown instead of being shown as a failure, so a fetch replaced by a
        // newer date leaves no error text behind.
        runCatching { store.api.availability(listing, date.toString(), start) }
            .onSuccess {
                times = it
                // A time picked on a different day may not be free here, so drop it.
                if (picked != null && picked !in it) onPicked(null)
            }
            .onFailure { if (it is CancellationException) throw it; times = emptyList(); failed = it.message }
        loading = false
    }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        DayStepper(label, date, minDate, maxDate, onDateChange)
        when {
            loading -> Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = k.ink)
            }
            failed != null -> T(failed!!, 13, color = k.negative)
            times.isEmpty() -> T("No free times on this day. Try another date.", 13, color = k.inkFaint)
            else -> times.chunked(4).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    row.forEach { t ->
                        val on = picked == t
                        val shape = RoundedCornerShape(12.dp)
                        // The label shows the clock form when BookingTime.parse accepts the string
                        // and the raw string otherwise, but a tap always reports the raw value t.
                        Box(
                            Modifier.weight(1f).heightIn(min = 44.dp).clip(shape).background(if (on) k.ink else k.background)
                                .press(BookingTime.parse(t)?.let { BookingTime.clock(it) } ?: t) { onPicked(t) },
                            contentAlignment = Alignment.Center,
                        ) { T(BookingTime.parse(t)?.let { BookingTime.clock(it) } ?: t, 14, FontWeight.SemiBold, if (on) k.onInk else k.text) }
                    }
                    // Pads a short last row with weighted spacers so every button keeps the same
                    // width; for example, 10 times give rows of 4, 4 and 2, and the last row gets
                    // 2 spacers.
                    repeat(4 - row.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
    }
}
