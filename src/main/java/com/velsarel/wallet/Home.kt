/*
 * The Home and Activity tabs, plus the receipt and "coming soon" sheets. Every navigation goes out
 * through the open callback as a Sheet value. Store.openService is the one route from a service
 * tap to its sheet: it counts the use and checks the service's gate. The Home shortcuts and the
 * promo cards both go through it. ActivityTab picks its view from store.activity and
 * store.loadError, and LedgerList and ActivityDetailSheet render the same Api.Activity rows, as
 * list lines and as a receipt.
 */
package com.velsarel.wallet

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlin.math.abs

// The Home and Activity tabs and the sheets they open, built from the cards the app already has.

@Composable
fun HomeTab(store: Store, prefs: Prefs, open: (Sheet) -> Unit) {
    Column(Modifier.padding(horizontal = 20.dp).padding(bottom = 32.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        // SpaceBetween pushes the profile button to the left edge and the bell to the right.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) { ProfileButton(store, prefs) { open(Sheet.Profile) }; NoticeBell(store) { open(Sheet.Notifications) } }
        // The main balance, available, in the wallet currency; the eye hides it behind the same mask as AccountRow's.
        store.balance?.let { b ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    T("Your balance", 14, color = K.secondary)
                    // The same prefs.hideBalance flag drives this mask, the eye's label and the
                    // AccountsCard below. maxLines = 1 keeps the 34-size figure from wrapping.
                    T(if (prefs.hideBalance) "••••" else accountMoney(b.available, b.currency), 34, FontWeight.Bold, maxLines = 1)
                }
                CircleButton(Ic.eye, if (prefs.hideBalance) "Show balance" else "Hide balance", 40) { prefs.setHide(!prefs.hideBalance) }
            }
        }
        AccountsCard(store, prefs.hideBalance, open)
        // Sheet.Move's entries: the two focused actions and the hub.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The three buttons open the same sheet, each in a different MoveMode.
            PrimaryPill("Add money", modifier = Modifier.weight(1f)) { open(Sheet.Move(MoveMode.DEPOSIT)) }
            OutlinePill("Withdraw", Modifier.weight(1f)) { open(Sheet.Move(MoveMode.WITHDRAW)) }
            OutlinePill("Move money", Modifier.weight(1f)) { open(Sheet.Move(MoveMode.TRANSFER)) }
        }
        OutlinePill(Tab.PAY.title) { open(Sheet.PayPage) }
        // Shortcut taps go through openService, so use counting and the gate check apply. The
        // second lambda opens the full services list.
        ServicesShortcuts(store, { store.openService(it, open) }) { open(Sheet.AllServices) }
        SoloEntry(open)
        HomeMchezoCard(store, open)
        MchezoSection(store, open)
        // A promo whose action names a service also goes through openService.
        store.promos.forEach { PromoCard(it) { s -> store.openService(s, open) } }
        IdentityCheckRow(store) { open(Sheet.Identity) }
        HomeStoreCard(store, open)
    }
}

/** A tapped service: counts its use, then opens its sheet, or the Soon sheet while its gate is off. */
fun Store.openService(s: Service, open: (Sheet) -> Unit) {
    // The use is noted before the gate is checked, so a tap on a service that is not yet live
    // still counts.
    noteUse(s.name)
    // The gate wins over the mapping. With RIDE not live, the tap opens Sheet.Soon with its title
    // and subtitle instead of Sheet.Ride. The when has no else, so it must name every Service
    // entry to compile.
    open(if (!s.isLive(gates)) Sheet.Soon(s.title, s.subtitle) else when (s) {
        Service.SCAN -> Sheet.Scan()
        Service.GET_PAID -> Sheet.GetPaid
        Service.PURPOSE -> Sheet.Purpose
        Service.SPLIT -> Sheet.Pay(PayKind.SPLIT)
        Service.BILLS -> Sheet.Bills
        Service.TICKETS -> Sheet.Tickets
        Service.REPORT_SCAM -> Sheet.ReportScam
        Service.RIDE -> Sheet.Ride
        Service.SHOP -> Sheet.Shop()
        // Two services can share one sheet, as here and with MCHEZO and RED_PACKETS.
        Service.DISCOVER, Service.HEALTH -> Sheet.Discover
        Service.INCOME -> Sheet.Income
        Service.ID_SAFE -> Sheet.IdSafe
        Service.VAULTS -> Sheet.Vaults
        Service.MCHEZO, Service.RED_PACKETS -> Sheet.Mchezo()
        Service.POTS -> Sheet.Pots
        Service.FAMILY -> Sheet.Family
        Service.LOANS -> Sheet.Loans
        Service.INVITE -> Sheet.Invite
    })
}

/** One promo card of api/app/content: its picture (a drawable named by [Api.Promo.image]), words and
 *  button. The button opens the promo's url, or the service its action names. */
@SuppressLint("DiscouragedApi")
@Composable
fun PromoCard(p: Api.Promo, onService: (Service) -> Unit) {
    val context = LocalContext.current
    // getIdentifier gives 0 when no drawable has that name, and the image is then left out.
    val picture = context.resources.getIdentifier(p.image, "drawable", context.packageName)
    // Any colour name other than these three falls back to orange.
    val fill = when (p.color) { "green" -> Palette.green; "pink" -> Palette.pink; "indigo" -> Palette.indigo; else -> Palette.orange }
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(24.dp)).background(fill.copy(alpha = 0.18f))
            .press(p.title, scale = 0.98f) {
                // A url takes precedence over the action. A failing startActivity, such as no app
                // for the link, is swallowed by runCatching and nothing happens. Otherwise the
                // action is matched case-insensitively to a Service name, so "ride" finds RIDE; no
                // match does nothing.
                if (p.url != null) runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(p.url))) }
                else Service.entries.firstOrNull { it.name.equals(p.action, true) }?.let(onService)
            }.padding(18.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            T(p.title, 17, FontWeight.SemiBold)
            T(p.body, 14, color = K.secondary)
            T(p.cta, 14, FontWeight.SemiBold)
        }
        if (picture != 0) Image(painterResource(picture), null, Modifier.size(72.dp))
    }
}

@Composable
fun ActivityTab(store: Store, open: (Sheet) -> Unit) {
    val rows = store.activity
    Column(Modifier.padding(horizontal = 20.dp).padding(bottom = 32.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Row(
            Modifier.fillMaxWidth().heightIn(min = 48.dp).clip(CircleShape).background(V29.field)
                .press(Sw.t("Search")) { open(Sheet.Search) }.padding(horizontal = 18.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Ic.search, null, Modifier.size(20.dp), tint = V29.muted)
            T("People, merchants, types, amounts", 15, color = V29.muted, maxLines = 1)
        }
        Column(Modifier.v29Card().padding(horizontal = 20.dp, vertical = 8.dp)) {
            when {
                // Order matters. No rows plus an error shows the error; no rows without one shows
                // the spinner; an empty list shows the empty text.
                rows == null && store.loadError != null -> T(store.loadError!!, 14, color = K.negative, modifier = Modifier.padding(vertical = 12.dp))
                rows == null -> Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = V29.ink) }
                rows.isEmpty() -> T("No transactions yet", 15, color = K.secondary, modifier = Modifier.padding(vertical = 16.dp))
                else -> LedgerList(rows) { open(Sheet.Detail(it)) }
            }
        }
    }
}

/** Activity lines, newest first: what, with whom, when, and the signed amount. */
@Composable
fun LedgerList(rows: List<Api.Activity>, onOpen: (Api.Activity) -> Unit) {
    rows.forEachIndexed { i, a ->
        if (i > 0) Hairline()
        // Mobile-money lines have no counterparty name, so their title falls back to the line
        // type's title.
        val title = a.counterpartyName().ifEmpty { Pesa.lineTitle(a.lineType) }
        Row(
            Modifier.fillMaxWidth().heightIn(min = 60.dp).press(title, scale = 0.99f) { onOpen(a) }.padding(vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Avatar(title, 40)
            Column(Modifier.weight(1f)) {
                T(title, 15, FontWeight.SemiBold, maxLines = 1)
                // The second line always shows the line type and the short date, even when the
                // title already is that type.
                T("${Sw.t(Pesa.lineTitle(a.lineType))} · ${shortDate(a.createdAt)}", 13, color = K.secondary, maxLines = 1)
            }
            // The number is shown unsigned and the sign added in front. An amount of -2500 shows
            // "−" followed by money(2500). Anything not above zero takes the minus sign.
            T((if (a.amount > 0) "+" else "−") + Pesa.money(abs(a.amount), a.currency), 15, FontWeight.SemiBold,
                if (a.amount > 0) K.positive else K.text, maxLines = 1)
        }
    }
}

/** The person or merchant of a line; mobile-money lines name only a network and number, so none. */
fun Api.Activity.counterpartyName(): String =
    if (Pesa.networkFor(lineType, counterparty) != null) "" else counterparty.trim()

/** One activity line in full: the shareable receipt card. */
@Composable
fun ActivityDetailSheet(row: Api.Activity, close: () -> Unit) {
    // The first letter is capitalised and "completed" is then shown as "Success"; "pending"
    // becomes "Pending".
    val st = row.status.replaceFirstChar { it.uppercase() }.let { if (it == "Completed") "Success" else it }
    // With amount 10000 and fee 500, Txn gets 10000, abs(10000 - 500) = 9500 and fee 500. With a
    // zero fee, both of the last two are null.
    val txn = Txn(st, abs(row.amount), if (row.fee > 0) abs(row.amount - row.fee) else null, row.fee.takeIf { it > 0 },
        Sw.t(Pesa.lineTitle(row.lineType)), row.id, row.createdAt)
    SheetFrame(Pesa.lineTitle(row.lineType), trailing = "Done" to close) {
        // The receipt shows the raw counterparty, including the network and number that the list's
        // title hides.
        Column(Modifier.padding(16.dp)) { ShareableReceiptCard(txn, Span(row.counterparty), row.currency) }
    }
}

/** A service that isn't open yet: its name and what it will do. */
@Composable
fun SoonSheet(title: String, subtitle: String, close: () -> Unit) {
    SheetFrame(title, trailing = "Done" to close) { Column(Modifier.padding(16.dp)) { SoonBody(title, subtitle) } }
}

/** The body of [SoonSheet], also shown inside a service's own sheet while it has nothing to offer. */
@Composable
fun SoonBody(title: String, subtitle: String) {
    Column(Modifier.fillMaxWidth().kitCard().padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        T("Coming soon", 17, FontWeight.SemiBold)
        // An empty subtitle leaves only the "Coming soon" heading.
        if (subtitle.isNotEmpty()) T(subtitle, 14, color = K.secondary)
    }
}
