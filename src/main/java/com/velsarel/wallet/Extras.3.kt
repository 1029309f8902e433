/*
 * Builds Compose bottom sheets and a small helper for stepping through a tour list. The income
 * statement sheet keeps a remembered statement and a remembered error message, both starting as
 * null. A one-time effect fetches the statement from the store's API and fills one of the two.
 * Each recomposition then picks a branch: the error text if one was set, a spinner while the
 * statement is still null, or else the full statement. The tour helpers read and write a shared
 * MutableIntState, and a supplied callback runs once the last page is passed.
 */
package com.velsarel.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale

private fun welcomeTourIndex(state: MutableIntState): Int = state.intValue
private fun welcomeTourSetIndex(state: MutableIntState, index: Int) { state.intValue = index }

// Moves to the next tour page, or finishes the tour on the last one.
private fun welcomeTourAdvance(list: List<*>, function: () -> Unit, state: MutableIntState) {
    // The index stops at the last position and never goes past it. With three items, index 2 fails
    // the test and the callback runs instead. On an empty list, size minus one is -1, so the
    // callback runs straight away.
    if (welcomeTourIndex(state) < list.size - 1) {
        welcomeTourSetIndex(state, welcomeTourIndex(state) + 1)
    } else {
        function()
    }
}

@Composable
fun ReportSheet(close: () -> Unit) {
    // The content lambda is empty, so the sheet shows only its frame and the Done action, which
    // calls close.
    SheetFrame("Report", action = "Done" to close) {}
}

@Composable
fun IncomeStatementSheet(store: Store, close: () -> Unit) {
    val context = LocalContext.current
    // Remembered so the loaded statement survives recomposition; null here means the request has
    // not finished yet.
    val doc = remember { mutableStateOf<IncomeStatement?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // Keyed on Unit, so the fetch starts once when the sheet enters composition and is not
    // repeated on recomposition. A failure is stored as its message, or as toString when the
    // exception has no message.
    LaunchedEffect(Unit) { try { doc.value = store.api.incomeStatement() } catch (e: Exception) { error.value = e.message ?: e.toString() } }
    SheetFrame("Proof of income", action = "Close" to close) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
            T("A statement of the money you received in VelsaRel over the last 6 months. Share it with a landlord or lender: they open the link to check it's real.", 15, color = k.secondary)
            // The error branch takes precedence, and the run block is reached only while no error
            // is set.
            error.value?.let { T(it, 14, FontWeight.SemiBold, color = k.negative) } ?: run {
                val d = doc.value
                if (d == null) CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally).padding(top = 24.dp), color = k.ink)
                else {
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        T("Monthly average", 13, color = k.secondary)
                        Headline(Pesa.money(d.average, d.currency, true), 36)
                        T(Sw.t("From %d people and businesses · %d payments", d.payers, d.payments), 13, color = k.secondary)
                    }
                    Column(Modifier.fillMaxWidth().kitCard().padding(horizontal = 14.dp)) {
                        // Each month entry is destructured into its key and amount, and a hairline
                        // follows every row, including the last.
                        d.months.forEach { (month, amount) ->
                            Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), verticalAlignment = Alignment.Top) {
                                T(monthName(month), 15, modifier = Modifier.weight(1f))
                                T(Pesa.money(amount, d.currency, true), 15, FontWeight.SemiBold)
                            }
                            Hairline()
                        }
                    }
                    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The QR code is drawn on a fixed white rounded box, whatever colour the
                        // surrounding theme uses.
                        Box(Modifier.clip(RoundedCornerShape(16.dp)).background(Color.White).padding(12.dp)) {
                            QrImage(d.url, 240, Sw.t("QR code of your income statement"))
                        }
                        T("Scan with a phone camera to check this statement", 13, color = k.secondary, align = TextAlign.Center)
                    }
                    PrimaryPill("Share statement", onClick = {
                        share(context, Sw.t("My VelsaRel income statement. Open the link to check it.") + "\n" + d.url)
                    })
                    T(Sw.t("Statement %s. Valid for 90 days. It shows money received, not a salary; top-ups and your own savings aren't counted.", d.id), 12, color = k.secondary)
                }
            }
        }
    }
}

// Formats a "yyyy-MM" value as a month name; falls back to the raw value if it can't be parsed.
private fun monthName(ym: String): String = runCatching {
    // "LLLL" gives the standalone full month name, in Swahili when Sw.on is set and in US English
    // otherwise. Any parse failure makes runCatching return the raw input unchanged.
    YearMonth.parse(ym).format(
        DateTimeFormatter.ofPattern("LLLL yyyy", if (Sw.on) Locale("sw") else Locale.US)
    )
}.getOrDefault(ym)
