/*
 * Holds one-line readers and writers for the mutable state of a listing booking sheet, a submit
 * handler, and a composable day stepper. The submit handler writes the sheet, loading and error
 * slots through the setters, then hands all state holders to bookListingSubmit in a coroutine. The
 * result and error come back through those same holders. DayStepper takes its date as a parameter
 * and only reports a neighbouring day through onDateChange, so the caller must store that day for
 * the row to change.
 */
package com.velsarel.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Each reader returns the holder's current value and each setter assigns it; a read during
 * composition subscribes the calling composable to later changes of that holder.
 */
fun bookListingSheetLambda80(state: MutableState<LocalDate>): LocalDate = state.value
fun bookListingSheetLambda83(state: MutableState<LocalDate>): LocalDate = state.value
private fun bookListingSheetLambda86(state: MutableState<String>): String = state.value
private fun bookListingSheetLambda89(state: MutableState<LocalDate>): LocalDate = state.value
fun bookListingSheetLambda92(state: MutableState<String>): String = state.value
private fun bookListingSheetLambda95(state: MutableState<LocalDate>): LocalDate = state.value
fun bookListingSheetLambda98(state: MutableState<String>): String = state.value
fun bookListingSheetLambda101(state: MutableState<String>): String = state.value
private fun bookListingSheetLambda104(state: MutableState<Boolean>): Boolean = state.value
fun bookListingSheetLambda105(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun bookListingSheetLambda108(state: MutableState<String?>, value: String?) { state.value = value }
private fun bookListingSheetLambda107(state: MutableState<String?>): String? = state.value
private fun bookListingSheetLambda110(state: MutableState<MarketBooking?>): MarketBooking? = state.value
private fun bookListingSheetLambda113(state: MutableState<Boolean>): Boolean = state.value
private fun bookListingSheetLambda114(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun bookListingSheetLambda116(state: MutableState<Boolean>): Boolean = state.value
private fun bookListingSheetLambda117(state: MutableState<Boolean>, value: Boolean) { state.value = value }
/**
 * The holders passed in are the ones bookListingSubmit later writes, so it can set title, booking,
 * error and loading after this function has returned.
 */
private fun bookListingSheetLambda121Lambda120(
    scope: CoroutineScope,
    sheetOpen: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    flag: Boolean,
    listing: MarketListing,
    from: MutableState<LocalDate>,
    to: MutableState<LocalDate>,
    query: MutableState<String>,
    sort: MutableState<String>,
    store: Store,
    index: Int,
    title: MutableState<String>,
    booking: MutableState<MarketBooking?>
) {
    // The sheet is closed and loading is set before the launch, so both updates are in place
    // before bookListingSubmit starts; the error slot is passed null first.
    bookListingSheetLambda117(sheetOpen, false)
    bookListingSheetLambda105(loading, true)
    bookListingSheetLambda108(error, null)
    // launch returns at once; the submit runs asynchronously in scope and stops if that scope is
    // cancelled.
    scope.launch { bookListingSubmit(flag, listing, from, query, to, sort, store, index, title, booking, error, loading) }
}

// Row with a label and -/+ buttons that move the date by one day within [min, max].
@Composable
internal fun DayStepper(
    label: String,
    date: LocalDate,
    min: LocalDate,
    max: LocalDate?,
    onDateChange: (LocalDate) -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().heightIn(min = 52.dp).clip(RoundedCornerShape(12.dp)).background(K.background)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        T(label, 15, FontWeight.SemiBold, modifier = Modifier.weight(1f))
        // isAfter is strict, so the minus button is disabled once date equals min. With min on the
        // 10th and date on the 11th, one press gives the 10th and disables the button.
        val canGoBack = date.isAfter(min)
        // The lambda captures the date of this composition, so each press moves one day from the
        // value last passed in.
        StepBtn("−", canGoBack) { onDateChange(date.minusDays(1)) }
        // Sw.on selects the Swahili (Tanzania) locale, otherwise the device default. The formatter
        // is rebuilt on every recomposition, and two spaces on each side keep the text clear of
        // the buttons.
        T(
            "  ${date.format(DateTimeFormatter.ofPattern("EEE d MMM", if (Sw.on) Locale("sw", "TZ") else Locale.getDefault()))}  ",
            15, FontWeight.SemiBold,
        )
        // A null max means no upper bound, so the plus button then stays enabled.
        val canGoFwd = max?.let { date.isBefore(it) } ?: true
        StepBtn("+", canGoFwd) { onDateChange(date.plusDays(1)) }
    }
}

/**
 * Square step button whose press description is picked by comparing the glyph to "+", so any other
 * label reads as "Previous day". The enabled flag goes both to press and to the glyph's opacity.
 */
@Composable
private fun StepBtn(label: String, enabled: Boolean, onClick: () -> Unit) {
    Box(
        Modifier.size(44.dp).press(if (label == "+") "Next day" else "Previous day", onClick = onClick, enabled = enabled),
        contentAlignment = Alignment.Center,
    ) {
        // A disabled button draws its glyph at 30% alpha of the text colour.
        T(label, 18, FontWeight.Bold, color = K.text.copy(alpha = if (enabled) 1f else .3f))
    }
}
