/*
 * Builds a business account's main screen as a run of sibling cards and buttons emitted straight
 * into the caller's layout scope: a header with the name, verification badge, balance and an
 * optional limit line, then the request button, the store and market cards, recent payments, the
 * withdraw and verify buttons, and a fee summary. All data comes from the passed account and
 * activity list. Each action goes through openSheet with a Sheet value, so the caller decides what
 * opens.
 */
package com.velsarel.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.velsarel.wallet.Sw.t

// Business dashboard: balance, recent payments, actions and fees.
@Composable
internal fun Dashboard(store: Store, account: BusinessAccount, activity: List<BusinessActivity>, openSheet: (Sheet) -> Unit) {
    Column(Modifier.fillMaxWidth().kitCard().padding(20.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Headline(account.name, 24, Modifier.weight(1f, false), maxLines = 2)
            // The badge has three states, checked in order. Verified wins even when a submission
            // also exists and is drawn black on lime. A submitted but unverified account reads "In
            // review", and any other account reads "Unverified".
            T(
                if (account.verified) "Verified" else if (account.verificationSubmitted) "In review" else "Unverified",
                12, FontWeight.SemiBold, color = if (account.verified) Color.Black else K.text,
                modifier = Modifier.clip(CircleShape)
                    .background(if (account.verified) V29.lime else V29.chip)
                    .padding(horizontal = 8.dp, vertical = 4.dp)
            )
        }
        T("Balance", 13, color = K.inkFaint)
        Headline(account.money(account.balance), 36)
        // The limit line appears only when monthCollected is non-null. BusinessRules.limitLine
        // builds its wording from the account and that value.
        val level = account.monthCollected
        if (level != null) T(BusinessRules.limitLine(account, level), 13, color = K.inkFaint)
    }
    PrimaryPill("Request a payment", onClick = { openSheet(Sheet.BusinessRequest(account)) })
    MyStoreCard(store, account, openSheet)
    BusinessMarketCards(store, account, openSheet)
    Column(Modifier.fillMaxWidth().kitCard().padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        T("Recent payments", 15, FontWeight.SemiBold)
        if (activity.isEmpty()) T("No payments yet. Tap Request a payment and send the link or show the QR code.", 13, color = K.inkFaint)
        // At most the first ten entries are shown, in list order. An empty list skips the loop and
        // shows only the hint above.
        activity.take(10).forEach {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    T(it.counterparty, 14, FontWeight.Medium, maxLines = 1)
                    // An unparseable timestamp shows as an empty date
                    val when_ = runCatching {
                        // The timestamp is parsed as an offset date-time, converted to the
                        // device's time zone, and formatted as day, short month, year and 24-hour
                        // time.
                        java.time.OffsetDateTime.parse(it.createdAt).atZoneSameInstant(java.time.ZoneId.systemDefault())
                            .format(java.time.format.DateTimeFormatter.ofPattern("d MMM yyyy, HH:mm"))
                    }.getOrDefault("")
                    // listOfNotNull drops only the null parts. An empty date string stays in the
                    // list and is still joined with " · ". With a fee and pending status, the line
                    // reads as date, then the fee, then pending.
                    T(listOfNotNull(
                        when_,
                        if (it.fee > 0) t("fee %s", Pesa.money(it.fee, it.currency)) else null,
                        if (it.status == "pending") t("pending") else null
                    ).joinToString(" · "), 12, color = K.inkFaint, maxLines = 1)
                }
                // The plus sign is added only for amounts above zero. Zero and negative amounts
                // get no sign from this line.
                T((if (it.amount > 0) "+" else "") + account.money(it.amount), 14, FontWeight.SemiBold)
            }
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        OutlinePill("Withdraw", Modifier.weight(1f)) { openSheet(Sheet.BusinessWithdraw(account)) }
        // Verify shows only in the same case as the "Unverified" badge. Otherwise Withdraw alone
        // takes the row's full width through its weight.
        if (!account.verified && !account.verificationSubmitted) {
            OutlinePill("Verify", Modifier.weight(1f)) { openSheet(Sheet.BusinessVerify) }
        }
    }
    Column(Modifier.fillMaxWidth().kitCard().padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        T("Fees", 15, FontWeight.SemiBold)
        T(t("Mobile money %s · Card %s · Crypto %s, taken from each payment you receive. No monthly fee, no minimum.",
            BusinessRules.pct(account.feeMobile), BusinessRules.pct(account.feeCard), BusinessRules.pct(account.feeCrypto)), 13, color = K.inkFaint)
        // When feeShop is null, the wallet scan-to-pay fee line is hidden.
        account.feeShop?.let { T(t("Scan to pay from a VelsaRel wallet: %s.", BusinessRules.pct(it)), 13, color = K.inkFaint) }
        T("Website and API settings: business.walletco.example", 12, color = K.inkFaint)
    }
}
