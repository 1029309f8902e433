/*
 * Searches the loaded activity list on the device and shows the matches in a sheet. `SearchSheet`
 * keeps the query text and a direction filter as remembered Compose state. On every recomposition
 * it passes the current rows, query and filter through `searchActivity`, so results follow each
 * keystroke or tap with no other refresh. Filter chips and people shortcuts only rewrite that
 * state. Opening a result closes the sheet before handing the row to the caller.
 */
package com.velsarel.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlin.math.abs

// ===================== ACTIVITY SEARCH. Tolerant matching; chips + people re-scope live
// from the loaded activity. Runs locally. =====================

fun searchActivity(rows: List<Api.Activity>, query: String, filter: Int): List<Api.Activity> {
    val q = query
    // Only the query's digits are used for amount matching, so separators are ignored: "1,200"
    // becomes "1200", which is found inside any formatted amount whose digits include 1200.
    val digits = q.filter { it.isDigit() }
    return rows.filter { a: Api.Activity ->
        val flow = when (filter) { 1 -> a.amount > 0; 2 -> a.amount <= 0; else -> true }
        if (!flow) return@filter false
        // An empty query returns every row that passed the direction check.
        if (q.isEmpty()) return@filter true
        // Text checks ignore case. The digit check is guarded because an empty digit string is
        // contained in every string and would match all rows for a letters-only query. Using `abs`
        // lets "50" match both +50 and -50.
        a.counterparty.contains(q, ignoreCase = true) ||
            Pesa.lineTitle(a.lineType).contains(q, ignoreCase = true) ||
            (digits.isNotEmpty() && Pesa.money(abs(a.amount), a.currency, true).filter { it.isDigit() }.contains(digits))
    }
}

@Composable
fun SearchSheet(store: Store, close: () -> Unit, onOpen: (Api.Activity) -> Unit) {
    var query by remember { mutableStateOf("") }
    var filter by remember { mutableIntStateOf(0) } // 0 all / 1 in / 2 out
    // Activity that has not loaded (null) is treated as an empty list, so the sheet shows its
    // empty state.
    val rows = store.activity ?: emptyList()
    // Up to 8 distinct non-empty names, in the order they first appear in the activity.
    val people = rows.map { it.counterpartyName() }.filter { it.isNotEmpty() }.distinct().take(8)
    // Not memoized, so the whole list is filtered again on every recomposition.
    val results = searchActivity(rows, query, filter)

    SheetFrame(title = "Search", trailing = "Done" to close) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            // Query pill.
            Row(Modifier.fillMaxWidth().clip(CircleShape).background(k.surface).border(1.dp, k.hairline, CircleShape).padding(start = 14.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.Search, null, Modifier.size(20.dp), tint = k.text)
                InputBox(query, { query = it }, "People, merchants, types, amounts", size = 17, height = 48.dp, modifier = Modifier.weight(1f), background = Color.Transparent)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The chip index is used directly as the filter value, so this label order must
                // match the 0/1/2 meanings in `searchActivity`.
                listOf("All", "Money in", "Money out").forEachIndexed { i, label ->
                    Box(Modifier.heightIn(min = 44.dp).press(label) { filter = i }, contentAlignment = Alignment.Center) {
                        Box(Modifier.clip(CircleShape).background(if (filter == i) k.ink else k.surface).heightIn(min = 38.dp).padding(horizontal = 14.dp), contentAlignment = Alignment.Center) {
                            T(label, 14, FontWeight.SemiBold, if (filter == i) k.onInk else k.text)
                        }
                    }
                }
            }
            // Shortcuts appear only while the query is empty. Tapping one fills the query with the
            // full name, which hides this row again.
            if (query.isEmpty() && people.isNotEmpty()) {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    T("People & merchants", 13, FontWeight.SemiBold, k.secondary)
                    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        people.forEach { p ->
                            Column(Modifier.width(72.dp).press(p) { query = p }, horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(6.dp)) {
                                Avatar(p, 48)
                                // Only the text before the first space is shown; a name with no
                                // space is shown whole.
                                T(p.substringBefore(" "), 12, FontWeight.SemiBold, maxLines = 1)
                            }
                        }
                    }
                }
            }
            if (results.isEmpty()) {
                Column(Modifier.fillMaxWidth().kitCard().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Box(Modifier.size(52.dp).clip(CircleShape).background(k.background), contentAlignment = Alignment.Center) { Icon(Icons.Filled.Search, null, tint = k.text) }
                    // The headline depends only on the query, so an empty query that a chip
                    // filters down to nothing still reads "No transactions yet".
                    Headline(if (query.isEmpty()) "No transactions yet" else "No matches for \u201c$query\u201d", 22, align = TextAlign.Center)
                    T("Try a name, a merchant, a type like \u201cFuel\u201d or an amount.", 13, color = k.secondary, align = TextAlign.Center)
                }
            } else {
                Column(Modifier.fillMaxWidth().kitCard().padding(16.dp), verticalArrangement = Arrangement.Top) {
                    Row(Modifier.padding(bottom = 4.dp), verticalAlignment = Alignment.Bottom) {
                        Headline(if (query.isEmpty()) "Recent" else "Results", 22, Modifier.weight(1f))
                        // The number of rows that passed both the filter and the query.
                        T("${results.size}", 13, FontWeight.SemiBold, k.secondary)
                    }
                    // The sheet is closed before `onOpen` runs, so whatever the caller opens is
                    // not shown under the search sheet.
                    LedgerList(results) { close(); onOpen(it) }
                }
            }
        }
    }
}
