/*
 * Shows the user's family allowances in a sheet: a list of plans fetched from the store's API, a
 * way to add one, and dialogs to change a plan's amount or stop it. A LaunchedEffect keyed on a
 * reload counter does the fetching, so bumping the counter refetches the list. All sheet state
 * lives in remembered MutableState holders. Several holders are passed whole to helper composables
 * and to the stop function, so their writes recompose this sheet. While a plan is being added, the
 * add sheet replaces everything else.
 */
package com.velsarel.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
fun FamilyAllowanceSheet(store: Store, close: () -> Unit, openPurpose: () -> Unit) {
    // Null until the first fetch ends and never null again, so a later reload keeps showing the
    // old list instead of the loading text.
    var plans by remember { mutableStateOf<List<FamilyPlan>?>(null) }
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    var adding by remember { mutableStateOf(false) }
    val changingState = remember { mutableStateOf<FamilyPlan?>(null) }
    var changing by changingState
    val newAmountState = remember { mutableStateOf("") }
    var newAmount by newAmountState
    val stoppingState = remember { mutableStateOf<FamilyPlan?>(null) }
    var stopping by stoppingState
    // Used only as the effect key: the first composition runs the effect with 0, and each later
    // increment cancels any running fetch and starts a new one.
    val reloadState = remember { mutableIntStateOf(0) }
    var reload by reloadState
    // Coroutines launched here are tied to this sheet's composition and are cancelled if the sheet
    // leaves it.
    val scope = rememberCoroutineScope()

    // Success replaces the list and clears the error. Failure keeps the last list with the message
    // above it. If there was no list yet, the empty list shows "No allowances yet." rather than
    // loading forever.
    LaunchedEffect(reload) {
        runCatching { store.api.family() }
            .onSuccess {
                plans = it
                error = null
            }
            .onFailure {
                error = it.message
                if (plans == null) plans = emptyList()
            }
    }
    // The early return skips the dialogs and the list while adding. The effect above stays
    // composed and does not rerun until reload changes. Closing clears the flag and bumps reload
    // so the list is fetched again.
    if (adding) {
        FamilyAddSheet(store, {
            adding = false
            reload++
        })
        return
    }

    // The dialog stays up while a plan is set here. Dismissing it by tapping outside only clears
    // that plan and sends nothing.
    changing?.let { plan ->
        AlertDialog(
            onDismissRequest = { changing = null },
            // Only an amount above zero is sent; anything else shows an error instead.
            confirmButton = { FamilyAllowanceSheetSaveButton(scope, store, plan, changingState, newAmountState, errorState, reloadState) },
            dismissButton = { FamilyAllowanceSheetCloseButton(changingState) },
            title = { T("Change amount") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    T("The new amount starts next month.", 14)
                    // The text starts empty. Input keeps only digits, '.' and ','. Commas are
                    // stripped before parsing on Save, so "1,500" becomes 1500.0.
                    InputBox(
                        newAmount,
                        { newAmount = it.filter { char -> char.isDigit() || char == '.' || char == ',' } },
                        Sw.t("Amount"),
                        KeyboardType.Decimal,
                        16,
                        background = k.background,
                    )
                }
            }
        )
    }

    // Confirming clears the plan before launching, so the dialog closes at once. The stop request
    // then runs in the sheet's scope with the reload and error holders.
    stopping?.let { plan ->
        AlertDialog(
            onDismissRequest = { stopping = null },
            confirmButton = {
                TextButton(onClick = {
                    val target = plan
                    stopping = null
                    scope.launch { stopFamilyAndReload(store, target, reloadState, errorState) }
                }) { T("Stop") }
            },
            dismissButton = { TextButton(onClick = { stopping = null }) { T("Keep") } },
            title = { T("Stop allowance?") },
            // What is left this month comes back at once (the wallet is refreshed after the stop).
            text = { AllowanceStopText() }
        )
    }

    SheetFrame("Family allowance", null, "Close" to close) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
            T(
                "Give someone in your family a monthly allowance. They spend it at verified VelsaRel businesses, never as cash, and what isn't spent comes back to you at the end of the month.",
                15,
                color = k.secondary,
            )
            // Setting the flag makes the next recomposition take the early return to the add
            // sheet.
            PrimaryPill("Add a family member", onClick = { adding = true })
            // The error appears above the list in every state, so a failed reload shows both the
            // message and the old plans.
            error?.let { T(it, 14, FontWeight.SemiBold, color = k.negative) }

            // Copied to a local because a delegated property cannot be smart-cast, and the
            // branches below need it as non-null.
            val list = plans
            when {
                list == null -> T(
                    "Loading…",
                    15,
                    color = k.secondary,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 24.dp),
                    align = TextAlign.Center,
                )

                list.isEmpty() -> T(
                    "No allowances yet.",
                    15,
                    color = k.secondary,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 24.dp),
                    align = TextAlign.Center,
                )

                else -> listOf(false to "For you", true to "You give").forEach { (giving, label) ->
                    val rows = list.filter { it.giving == giving }
                    // Each plan falls in exactly one section by its giving flag: received plans
                    // first under "For you", then given ones under "You give". A section with no
                    // rows gets no heading.
                    if (rows.isNotEmpty()) {
                        T(label, 13, FontWeight.SemiBold, color = k.secondary)
                        // Each row shows the other person with "For" when giving and "From" when
                        // receiving, the monthly amount, and what is left this month, in red when
                        // the plan is short. The action area gets the changing, stopping and
                        // amount holders, so a write to them opens the matching dialog above.
                        rows.forEach { row ->
                            RowCard(
                                icon = Icons.Outlined.Home,
                                iconTint = Palette.orange,
                                iconBg = if (row.giving) 4f else -4f,
                                title = if (row.giving) Sw.t(
                                    "For %s",
                                    row.otherName
                                ) else Sw.t("From %s", row.otherName),
                                details = listOf(
                                    Sw.t(
                                        "%s a month",
                                        money(row.amount, row.currency)
                                    )
                                ),
                                trailingLabel = money(row.left, row.currency),
                                trailingSub = Sw.t("left this month"),
                                note = if (row.short) {
                                    // A short plan explains itself by direction: the giver is told
                                    // to top up, the receiver that the month is unpaid.
                                    if (row.giving) Sw.t("Not enough balance for this month. Top up and it's set aside automatically.")
                                    else Sw.t("This month's allowance isn't paid yet.")
                                } else {
                                    // When the plan is not short, the note shows what was spent
                                    // and the renewal day instead.
                                    Sw.t(
                                        "%s spent · renews %s",
                                        money(row.spent, row.currency),
                                        isoDay(row.renewsAt)
                                    )
                                },
                                trailingColor = if (row.short) k.negative else k.secondary,
                                trailing = { FamilyPlanActions(row, openPurpose, newAmountState, changingState, stoppingState) }
                            )
                        }
                    }
                }
            }
        }
    }
}
