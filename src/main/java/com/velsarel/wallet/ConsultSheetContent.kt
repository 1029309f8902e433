/*
 * Renders the form a provider uses to record a booking's consultation outcome, then hands the save
 * to consultBooking. Every form value lives in a MutableState passed in by the caller, so each
 * edit writes to that state and the next recomposition redraws from it. The outcome picked from
 * the menu decides which extra fields appear: a facility box when ListingRules.refers accepts it,
 * and a list of medicine rows for "prescription". The save button is enabled only while not busy
 * and while ListingRules.consultReady accepts the outcome, advice and medicines; pressing it sets
 * busy, clears the error and launches consultBooking in the given scope.
 */
package com.velsarel.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// The "Outcome for <name>" sheet body.
class ConsultSheetContent(
    private val booking: MarketBooking,
    private val scope: CoroutineScope,
    private val store: Store,
    private val account: BusinessAccount,
    // Dismisses the sheet.
    private val close: () -> Unit,
    // Form state owned by the caller.
    private val outcome: MutableState<String>,
    private val facility: MutableState<String>,
    private val advice: MutableState<String>,
    private val medicines: MutableState<List<ListingRules.Medicine>>,
    private val error: MutableState<String?>,
    private val busy: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(sheetFrame: ColumnScope) {
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // When customerName is null, the translated "the patient" fills the %s slot instead.
            Headline(
                Sw.t(
                    "Outcome for %s",
                    booking.customerName ?: Sw.t("the patient")
                ), size = 24
            )
            // The menu shows translated labels but stores the raw id in outcome, so later checks
            // such as "test" and "prescription" compare ids, not labels.
            MenuPick(
                "Outcome",
                outcome.value,
                ListingRules.outcomes.map { (id, label) ->
                    id to Sw.t(label)
                }
            ) { outcome.value = it }
            // Switching to an outcome that doesn't refer only hides this box; the typed facility
            // value stays in its state.
            if (ListingRules.refers(outcome.value)) {
                InputBox(
                    facility.value,
                    { facility.value = it.take(120) },
                    Sw.t(
                        if (outcome.value == "test") "Where to get the test (optional)" else "Which clinic or hospital (optional)"
                    ),
                    size = 16,
                    radius = 12.dp,
                    background = K.background
                )
            }
            // Input is cut to 2000 characters, so a 2100-character paste keeps only the first
            // 2000.
            InputBox(
                advice.value,
                { advice.value = it.take(2000) },
                Sw.t("What you told the patient"),
                size = 16,
                radius = 12.dp,
                background = K.background,
                lines = 3..8
            )
            if (outcome.value == "prescription") {
                // Each edit copies the list and replaces the item at its index, so a new list is
                // assigned and the state registers the change. Changing the existing list in place
                // would not notify the state.
                medicines.value.forEachIndexed { index, medicine ->
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        InputBox(
                            medicine.name,
                            {
                                // The copy keeps dose and duration from the medicine captured for
                                // this row and changes only the name, capped at 80 characters.
                                // Dose and duration below work the same way.
                                medicines.value =
                                    medicines.value.toMutableList()
                                        .apply { this[index] = medicine.copy(name = it.take(80)) }
                            },
                            Sw.t("Medicine"),
                            size = 16,
                            radius = 12.dp,
                            background = K.background
                        )
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            InputBox(
                                medicine.dose,
                                {
                                    medicines.value =
                                        medicines.value.toMutableList()
                                            .apply { this[index] = medicine.copy(dose = it.take(80)) }
                                },
                                Sw.t("Dose"),
                                size = 16,
                                radius = 12.dp,
                                modifier = Modifier.weight(1f),
                                background = K.background
                            )
                            InputBox(
                                medicine.duration,
                                {
                                    medicines.value =
                                        medicines.value.toMutableList().apply {
                                            this[index] =
                                                medicine.copy(duration = it.take(80))
                                        }
                                },
                                Sw.t("How long"),
                                size = 16,
                                radius = 12.dp,
                                modifier = Modifier.weight(1f),
                                background = K.background
                            )
                        }
                    }
                }
                // The list is capped at 8 rows. With 7 rows the button shows; adding an 8th hides
                // it. New rows start with three empty strings.
                if (medicines.value.size < 8)
                    OutlinePill(
                        "Add another medicine",
                        onClick = {
                            medicines.value = medicines.value +
                                    ListingRules.Medicine(
                                        "",
                                        "",
                                        ""
                                    )
                        })
            }
            // A null error shows nothing, so clearing it on save removes the old message.
            error.value?.let {
                T(it, size = 13, color = K.negative)
            }
            PrimaryPill(
                if (busy.value) "Saving…" else "Save outcome",
                enabled = !busy.value && ListingRules.consultReady(
                    outcome.value,
                    advice.value,
                    medicines.value
                )
            ) {
                // Setting busy before the launch disables the button right away, so a second tap
                // can't start another save while this one runs.
                busy.value =
                    true
                error.value = null
                scope.launch {
                    // The state objects themselves are passed, not their current values.
                    consultBooking(store, booking, account, outcome, advice, facility, medicines, close, error, busy)
                }
            }
            T(
                "The patient sees this straight away, with your licence number. You can't edit it afterwards.",
                size = 12,
                color = K.inkMuted
            )
        }
    }
}
