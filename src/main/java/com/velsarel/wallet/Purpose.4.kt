/*
 * Shows a sheet of friend loans, split into ones the user owes and ones they lent, with actions
 * that depend on each loan's status and side. Loans are fetched in a LaunchedEffect keyed on a
 * reload counter. Every server action goes through act, which bumps that counter on success so the
 * list is fetched again. Repaying takes two steps: the repay dialog turns the typed amount into
 * payTarget, and only after AuthorizeDialog confirms does act send "pay". While the offer sheet is
 * open it replaces all of this content, and closing it also triggers a refetch.
 */
package com.velsarel.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PanTool
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun FriendLoansSheet(store: Store, close: () -> Unit) {
    // Null means the first load hasn't finished and renders "Loading…". An empty list means
    // loading finished with nothing to show.
    var loans by remember { mutableStateOf<List<Loan>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var showLent by remember { mutableIntStateOf(0) } // 0 = I owe, 1 = I lent
    var offering by remember { mutableStateOf(false) }
    var repaying by remember { mutableStateOf<Loan?>(null) }
    var repayAmount by remember { mutableStateOf("") }
    // Holds the loan and amount waiting for authorization. While it is non-null, AuthorizeDialog
    // is shown.
    var payTarget by remember { mutableStateOf<Pair<Loan, Double>?>(null) }
    var forgiving by remember { mutableStateOf<Loan?>(null) }
    // Used only as the LaunchedEffect key, so each increment fetches the loans again.
    var reload by remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()

    // Runs a loan action, then reloads the list or shows the failure.
    fun act(loan: Loan, action: String, amount: Double? = null) {
        // On success the error is cleared, the wallet refreshed (money may have moved) and reload
        // triggers a refetch. On failure only the message is shown and the list is not changed.
        scope.launch {
            // The amount is null for every action except "pay".
            runCatching { store.api.loanAction(loan.id, action, amount) }
                .onSuccess { error = null; store.refresh(); reload++ }
                .onFailure { error = it.message }
        }
    }

    // Runs on first composition and again whenever reload changes. If a fetch fails, a list loaded
    // earlier is kept. Only a failure before anything has loaded falls back to an empty list, so
    // the screen still leaves the loading state.
    LaunchedEffect(reload) {
        runCatching { store.api.loans() }.onSuccess { loans = it; error = null }
            .onFailure { error = it.message; if (loans == null) loans = emptyList() }
    }

    // This early return means none of the dialogs or the list below are composed while offering.
    // The close callback also increments reload so a new offer appears in the list.
    if (offering) {
        LoanOfferSheet(store) { offering = false; reload++ }
        return
    }
    payTarget?.let { (loan, amount) ->
        AuthorizeDialog(
            title = Sw.t("Pay %s", money(amount, loan.currency)),
            onDismiss = { payTarget = null },
        ) {
            // Cleared before act, so the dialog closes at once whatever the request's outcome.
            payTarget = null
            act(loan, "pay", amount)
        }
    }
    repaying?.let { loan ->
        AlertDialog(
            onDismissRequest = { repaying = null },
            confirmButton = {
                TextButton({
                    // Blank, unparseable, zero or negative input leaves the dialog open without
                    // any message. For example, "12.5" moves on to authorization with 12.5, while
                    // "0" or "abc" does nothing.
                    repayAmount.toDoubleOrNull()?.takeIf { it > 0.0 }?.let {
                        error = null
                        repaying = null
                        // Clearing repaying and setting payTarget in the same click hands the flow
                        // from the amount dialog to AuthorizeDialog on the next composition.
                        payTarget = loan to it
                    }
                }) { LoanRepayPayLabel(this) }
            },
            dismissButton = { TextButton({ repaying = null }) { LoanRepayCancelLabel(this) } },
            title = { LoanRepayTitle() },
            text = {
                OutlinedTextField(
                    value = repayAmount,
                    onValueChange = { repayAmount = it },
                    label = { Text(money(loan.left, loan.currency)) },
                )
            },
        )
    }
    // Forgiving needs this confirmation before act sends "forgive", with no amount.
    forgiving?.let { loan ->
        AlertDialog(
            onDismissRequest = { forgiving = null },
            title = { LoanForgiveTitle() },
            text = { LoanForgiveText() },
            confirmButton = { TextButton({ forgiving = null; act(loan, "forgive") }) { LoanForgiveLabel(this) } },
            dismissButton = { TextButton({ forgiving = null }) { LoanForgiveCancelLabel(this) } },
        )
    }

    SheetFrame("Friend loans", action = "Close" to close) {
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            T(
                "Lend to a friend without chasing them. Once they accept, a share of the money they receive comes back to you until it's repaid. No interest.",
                15, color = K.secondary,
            )
            PrimaryPill("Lend to a friend", onClick = { offering = true })
            Segmented(listOf(Sw.t("I owe"), Sw.t("I lent")), showLent, { showLent = it })
            error?.let { T(it, 14, FontWeight.SemiBold, K.negative) }

            // When showLent is 1, only loans with lent true are kept; when it is 0, only loans
            // with lent false. The result stays null until the first load has finished.
            val rows = loans?.filter { it.lent == (showLent == 1) }
            when {
                rows == null -> T("Loading…", 15, color = K.secondary,
                    modifier = Modifier.fillMaxWidth().padding(top = 24.dp), align = TextAlign.Center)
                rows.isEmpty() -> T(
                    if (showLent == 1) "You haven't lent to anyone yet." else "You don't owe anyone.",
                    15, color = K.secondary,
                    modifier = Modifier.fillMaxWidth().padding(top = 24.dp), align = TextAlign.Center,
                )
                else -> for (loan in rows) {
                    val name = if (loan.lent) loan.otherName.orEmpty() else loan.otherName.orEmpty()
                    // Offered loans show the full amount in the trailing label; all others show
                    // what is left. A progress bar appears only for active or repaid loans. Repaid
                    // is capped at the amount, so repaid 120 of 100 gives 1.0 and 30 of 100 gives
                    // 0.3. An amount of zero gives 0 instead of dividing by zero.
                    RowCard(
                        icon = Icons.Outlined.PanTool,
                        iconTint = Palette.orange,
                        iconBg = if (loan.lent) 4f else -4f,
                        title = if (loan.lent) Sw.t("Lent to %s", name) else Sw.t("From %s", name),
                        details = listOfNotNull(
                            Sw.t("%d%% of money received goes back", loan.share),
                            loan.note,
                        ),
                        trailingLabel = money(if (loan.status == "offered") loan.amount else loan.left, loan.currency),
                        trailingSub = if (loan.status == "offered") Sw.t("offered")
                            else Sw.t("left of %s", money(loan.amount, loan.currency)),
                        note = when (loan.status) {
                            "offered" -> if (loan.lent) Sw.t("Waiting for them to accept · until %s", isoDay(loan.offerExpiresAt))
                                else Sw.t("Accept to receive the money · until %s", isoDay(loan.offerExpiresAt))
                            "closed" -> Sw.t("Offer closed")
                            "repaid" -> Sw.t("Fully repaid")
                            "forgiven" -> Sw.t("Forgiven")
                            else -> Sw.t("%s repaid so far", money(loan.repaid, loan.currency))
                        },
                        progress = if (loan.status == "active" || loan.status == "repaid")
                            (if (loan.amount > 0.0) (minOf(loan.repaid, loan.amount) / loan.amount).toFloat() else 0f)
                            else null,
                    ) {
                        // On an offered loan, the lender can cancel and the borrower can accept or
                        // decline. On an active loan, the lender can forgive, close or ask for
                        // repayment, and the borrower can repay. Any other status shows no
                        // buttons.
                        val buttons = @Composable {
                            if (loan.status == "offered") {
                                if (loan.lent) {
                                    TertiaryPill("Cancel offer", onClick = { act(loan, "cancel") })
                                } else {
                                    PrimaryPill("Accept", onClick = { act(loan, "accept") })
                                    TertiaryPill("Decline", onClick = { act(loan, "refuse") })
                                }
                            } else if (loan.status == "active") {
                                if (loan.lent) {
                                    TertiaryPill("Forgive", onClick = { forgiving = loan })
                                    TertiaryPill("Close", onClick = { act(loan, "close") })
                                    PrimaryPill("Ask to repay now", onClick = { act(loan, "settle") })
                                } else {
                                    // The amount field is reset each time the repay dialog opens,
                                    // so an earlier entry never carries over.
                                    PrimaryPill("Repay now", onClick = { repayAmount = ""; repaying = loan })
                                }
                            }
                        }
                        // FlowRow moves buttons onto extra lines when they don't fit the card's
                        // width.
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) { buttons() }
                    }
                }
            }
        }
    }
}
