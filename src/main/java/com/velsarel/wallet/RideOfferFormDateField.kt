/*
 * Shows the departure moment from a shared ZonedDateTime state as two round tappable labels, one
 * for the day and one for the clock time, and each opens a platform picker dialog. Both pickers
 * seed themselves from the current state and write back only the fields they edit, so a date
 * change keeps the chosen time, a time change keeps the chosen day, and the zone is never touched.
 */
package com.velsarel.wallet

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.background
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

internal class RideOfferFormDateField(
    private val context: Context,
    private val date: MutableState<ZonedDateTime>,
) {

    @Composable
    operator fun invoke(scope: ColumnScope) {
        // Each click handler is remembered per context only, and it still reads date.value at tap
        // time, so the dialogs always open on the latest value.
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {

            // The fixed UK locale keeps weekday and month abbreviations the same whatever the
            // device language is.
            T(
                date.value.format(DateTimeFormatter.ofPattern("EEE d MMM yyyy", Locale.UK)),
                16,
                FontWeight.SemiBold,
                modifier = Modifier
                    .clip(CircleShape)
                    .background(K.background)
                    .press(
                        label = Sw.t("Leaving"),
                        onClick = remember(context) {
                            {
                                // The dialog counts months from zero and ZonedDateTime from one,
                                // hence minus one when seeding and plus one in the callback. Year,
                                // month and day are set in that order so that withMonth clamps a
                                // too-large day first: from 31 Jan, picking 15 Feb passes through
                                // the end of February before withDayOfMonth sets 15. The minimum
                                // sits one second before now, which blocks past days but keeps
                                // today selectable.
                                DatePickerDialog(
                                    context,
                                    { _, y, m, d ->
                                        date.value = date.value.withYear(y).withMonth(m + 1).withDayOfMonth(d)
                                    },
                                    date.value.year, date.value.monthValue - 1, date.value.dayOfMonth,
                                ).apply { datePicker.minDate = System.currentTimeMillis() - 1000 }.show()
                            }
                        },
                    )
                    .padding(horizontal = 12.dp, vertical = 10.dp),
            )

            T(
                date.value.format(DateTimeFormatter.ofPattern("HH:mm")),
                16,
                FontWeight.SemiBold,
                modifier = Modifier
                    .clip(CircleShape)
                    .background(K.background)
                    .press(
                        label = Sw.t("Time"),
                        onClick = remember(context) {
                            {
                                // The true flag selects the 24-hour clock, matching the HH:mm
                                // label, and seconds and nanoseconds are kept as they were.
                                TimePickerDialog(
                                    context,
                                    { _, h, m -> date.value = date.value.withHour(h).withMinute(m) },
                                    date.value.hour, date.value.minute, true,
                                ).show()
                            }
                        },
                    )
                    .padding(horizontal = 12.dp, vertical = 10.dp),
            )
        }
    }
}
