/*
 * Shows a sheet of purpose-limited money gifts, either received or sent, loaded through
 * store.api.purposeGifts. One composable holds all the state: the loaded list, an error message,
 * the selected tab, and which sub-sheet or confirmation is open. Opening the send or pay sheet
 * replaces the whole list through an early return. When that sheet closes, it clears its flag and
 * bumps the reload counter, which restarts the LaunchedEffect and fetches the list again. Taking a
 * gift back goes through a confirmation dialog that launches CancelPurposeAction with the reload
 * and error state holders.
 */
package com.velsarel.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
fun PurposeMoneySheet(store: Store, close: () -> Unit) {
    // Null means not loaded yet and shows "Loading…"; an empty list means the load finished with
    // nothing or failed.
    var gifts by remember { mutableStateOf<List<PurposeGift>?>(null) }
    // The holder itself, not just its value, goes to CancelPurposeAction so that action can write
    // an error back.
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    // 0 selects "For you" (received gifts) and 1 selects "Sent", matching the order of the
    // Segmented options.
    var showSent by remember { mutableIntStateOf(0) }
    var sending by remember { mutableStateOf(false) }
    // The paying and cancelling holders are handed to the row actions so a row button can open the
    // pay sheet or the take-back dialog.
    val payingState = remember { mutableStateOf<PurposeGift?>(null) }
    var paying by payingState
    val cancellingState = remember { mutableStateOf<PurposeGift?>(null) }
    var cancelling by cancellingState
    // Bumping reload fetches the gifts again.
    val reloadState = remember { mutableIntStateOf(0) }
    var reload by reloadState
    val scope = rememberCoroutineScope()

    // Keyed on reload, so each increment cancels any fetch still running and starts a new one; the
    // first fetch runs on first composition.
    LaunchedEffect(reload) {
        runCatching { store.api.purposeGifts() }
            .onSuccess { gifts = it; error = null }
            .onFailure { e ->
                error = e.message
                // A failed reload keeps the list already shown; only a null list becomes empty, so
                // the screen leaves "Loading…" and shows the error above the empty message.
                if (gifts == null) gifts = emptyList()
            }
    }

    if (sending) {
        PurposeSendSheet(store) {
            sending = false
            reload++
        }
        // Returning here skips the list and the dialog while the send sheet is open.
        return
    }

    // A local copy lets the delegated var smart-cast to non-null for PurposePaySheet.
    val payTarget = paying
    if (payTarget != null) {
        PurposePaySheet(store, payTarget) {
            paying = null
            reload++
        }
        return
    }

    // Cancelling is cleared before the launch so the dialog closes at once; the action runs in the
    // remembered scope, which is cancelled if this sheet leaves composition.
    cancelling?.let { gift ->
        AlertDialog(
            onDismissRequest = { cancelling = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        cancelling = null
                        scope.launch { CancelPurposeAction(store, gift, reloadState, errorState)() }
                    },
                ) { PurposeTakeBackLabel(this) }
            },
            dismissButton = { TextButton(onClick = { cancelling = null }) { PurposeTakeBackCancelLabel(this) } },
            title = { PurposeTakeBackTitle() },
            text = { PurposeTakeBackText() },
        )
    }

    SheetFrame(title = "Money with a purpose", action = "Close" to close) {
        Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
            T(
                "Send money that can only pay school fees, medicine or food. What isn't spent comes back to you.",
                size = 15,
                color = K.secondary,
            )
            PrimaryPill("Send money with a purpose") { sending = true }
            Segmented(
                options = listOf(Sw.t("For you"), Sw.t("Sent")),
                selected = showSent,
                onSelect = { showSent = it },
            )

            error?.let { T(it, size = 14, weight = FontWeight.SemiBold, color = K.negative) }

            // With showSent 1, only gifts whose sent is true remain; a null list stays null, so
            // loading still shows.
            val shown = gifts?.filter { it.sent == (showSent == 1) }
            when {
                shown == null -> T("Loading…", size = 15, color = K.secondary, modifier = Modifier.fillMaxWidth().padding(top = 24.dp), align = TextAlign.Center)
                shown.isEmpty() -> T(
                    if (showSent == 1) "You haven't sent any yet." else "Nobody has sent you money with a purpose yet.",
                    size = 15,
                    color = K.secondary,
                    modifier = Modifier.fillMaxWidth().padding(top = 24.dp),
                    align = TextAlign.Center,
                )
                else -> shown.forEach { gift ->
                    val kind = PurposeKind.of(gift.purpose)
                    // Statuses "used", "expired" and "returned" get a fixed note below; any other
                    // status shows where it can be spent and its expiry day.
                    val active = gift.status == "active"
                    RowCard(
                        icon = kind.icon,
                        iconTint = kind.fill,
                        iconBg = if (gift.sent) 4f else -4f,
                        title = Sw.t(kind.title),
                        details = listOfNotNull(
                            if (gift.sent) Sw.t("To %s", gift.otherName ?: "") else Sw.t("From %s", gift.otherName ?: ""),
                            gift.note,
                        ),
                        trailingLabel = money(gift.left, gift.currency),
                        trailingSub = Sw.t("left of %s", money(gift.total, gift.currency)),
                        note = when (gift.status) {
                            "used" -> Sw.t("All spent")
                            "expired" -> Sw.t("Expired")
                            "returned" -> Sw.t("Returned to the sender")
                            else -> Sw.t(
                                "%s · until %s",
                                Sw.t(kind.whereSpent),
                                isoDay(gift.expiresAt),
                            )
                        },
                    ) {
                        // Pay shows on gifts received, Take back on gifts sent.
                        PurposeMoneySheetActions(active, gift, payingState, cancellingState)()
                    }
                }
            }
        }
    }
}
