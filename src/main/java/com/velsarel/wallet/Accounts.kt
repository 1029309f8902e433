/*
 * Draws the wallet's account views in Compose: a home card that lists accounts, a sheet with total
 * wealth and per-currency cards, and a detail sheet for one currency. Each view reads balances
 * from the shared Store and reports taps through the open, close and openDetail callbacks instead
 * of navigating itself. Helpers turn a currency code into a round mark, a display name and a
 * formatted amount, and totalWealth folds the main balance, vault savings and converted dollar
 * balances into one figure. The card and the sheet both reuse OpenUsdRow, and FitText shrinks
 * large amounts so they stay on one line.
 */
package com.velsarel.wallet

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

// Main balance plus vault savings; USD/USDT balances count only when the main currency is TZS and a rate is known.
fun totalWealth(available: Double, vaults: List<Vault>, others: List<Api.Balance> = emptyList(), main: String = "TZS", tzsPerUsd: Double? = null): Double {
    // Vault savings are summed as stored, with no currency conversion applied.
    val fromVaults = vaults.sumOf { it.saved }
    // Worked example: main TZS, tzsPerUsd 2600 and an "usd" balance with available 10 adds 26000,
    // since the code comparison ignores case; with main "UGX" or a null rate every other balance
    // adds 0.0.
    val fromOthers = others.sumOf { b -> if (tzsPerUsd != null && main.equals("TZS", true) && b.currency.uppercase() in setOf("USD", "USDT")) b.available * tzsPerUsd else 0.0 }
    // Example: available 100000 plus vaults saving 50000 plus the 26000 above gives 176000.
    return available + fromVaults + fromOthers
}

/**
 * Unknown codes fall back to their first two letters upper-cased, so "ngn" gives "NG" and a
 * one-letter code gives that single letter.
 */
fun currencyMark(code: String): String = when (code.uppercase()) {
    "TZS" -> "🇹🇿"; "UGX" -> "🇺🇬"; "KES" -> "🇰🇪"; "RWF" -> "🇷🇼"
    "USD" -> "🇺🇸"; "GBP" -> "🇬🇧"; "EUR" -> "🇪🇺"
    "BTC" -> "₿"; "USDT" -> "₮"; "USDC" -> "$"
    else -> code.uppercase().take(2)
}

/**
 * Any code not listed is shown as its upper-cased code, so the caller always gets a non-empty
 * label for a non-empty code.
 */
fun currencyName(code: String): String = when (code.uppercase()) {
    "TZS" -> "Tanzanian Shilling"; "USD" -> "US Dollar"; "USDT" -> "Tether USD"
    else -> code.uppercase()
}

/**
 * TZS amounts are formatted without cents and every other currency with cents; the check ignores
 * case, so "tzs" is also treated as TZS.
 */
fun accountMoney(amount: Double, currency: String): String =
    Pesa.money(amount, currency, showCents = !currency.equals("TZS", true))

@Composable
fun AccountRow(b: Api.Balance, isMain: Boolean, hidden: Boolean = false, onClick: () -> Unit) {
    // The same label string serves as the press label and as the visible title below, so the two
    // always match.
    Row(
        Modifier.fillMaxWidth().heightIn(min = 64.dp)
            .press(Sw.t(if (isMain) "Main wallet" else currencyName(b.currency)), scale = 0.98f) { onClick() }
            .padding(vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(40.dp).clip(CircleShape).background(V29.chip), contentAlignment = Alignment.Center) {
            // Flag marks are two regional-indicator characters, and each is a surrogate pair, so
            // their length is 4 and they get size 20; "₿", "₮", "$" and the two-letter fallbacks
            // have length 2 or less and get 15.
            Text(currencyMark(b.currency), style = V29.text(if (currencyMark(b.currency).length > 2) 20 else 15, FontWeight.SemiBold))
        }
        Column(Modifier.weight(1f)) {
            Text(
                Sw.t(if (isMain) "Main wallet" else currencyName(b.currency)),
                style = V29.text(15, FontWeight.SemiBold),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The main row adds the currency name under its generic title, while other rows
            // already show the name as the title and only repeat the code.
            val detail = if (isMain) "${Sw.t(currencyName(b.currency))} · ${b.currency.uppercase()}" else b.currency.uppercase()
            Text(detail, style = V29.text(14, color = V29.muted), maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // When hidden, a fixed four-dot mask replaces the amount, so its length reveals nothing
        // about the balance.
        Text(if (hidden) "••••" else accountMoney(b.balance, b.currency), style = V29.text(15, FontWeight.SemiBold), maxLines = 1)
        Icon(Ic.chevronRight, null, Modifier.size(20.dp), tint = V29.muted)
    }
}

@Composable
private fun RowDivider() = Box(Modifier.fillMaxWidth().height(1.dp).background(k.hairline))

@Composable
fun AccountsCard(store: Store, hidden: Boolean, open: (Sheet) -> Unit) {
    val accounts = store.accounts
    // The card is skipped entirely for a single account unless USD accounts are enabled, because
    // the only row would then repeat the main balance.
    if (accounts.size < 2 && !store.usdAccounts) return
    Column(Modifier.v29Card().padding(20.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(bottom = 4.dp)) {
            Text(Sw.t("Accounts"), style = V29.text(18, FontWeight.SemiBold, letterSpacing = -0.72f), modifier = Modifier.weight(1f))
            Text(
                Sw.t("All accounts"),
                style = V29.text(14, FontWeight.Medium, V29.muted),
                modifier = Modifier.heightIn(min = 44.dp).press(Sw.t("All accounts")) { open(Sheet.Accounts) }.padding(vertical = 12.dp),
            )
        }
        // Position decides the label: whatever account comes first in store.accounts is shown as
        // the main wallet.
        accounts.forEachIndexed { i, balance ->
            if (i > 0) RowDivider()
            // Tapping a row asks the caller to open the detail sheet keyed by that row's currency
            // code.
            AccountRow(balance, i == 0, hidden = hidden) { open(Sheet.BalanceDetail(balance.currency)) }
        }
        // The open-USD row shows only while store.usdAccounts is true and no USD account exists;
        // once store.usd is set, the next recomposition drops it.
        if (store.usdAccounts && store.usd == null) { RowDivider(); OpenUsdRow(store) }
    }
}

@Composable
fun OpenUsdRow(store: Store) {
    val scope = rememberCoroutineScope()
    // busy and err live in this row instance, so the copy in the card and the copy in the sheet
    // keep separate state, and both reset when the row leaves composition.
    var busy by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }
    Column(Modifier) {
        Row(
            Modifier.fillMaxWidth().heightIn(min = 64.dp).press(Sw.t("Open a USD account"), enabled = !busy, scale = 0.98f) {
                busy = true; err = null
                // Both outcomes reset busy so the row becomes tappable again. The error text is the
                // server's message.
                scope.launch { runCatching { store.openUsdAccount() }.onSuccess { busy = false }.onFailure { err = it.message; busy = false } }
            }.padding(vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.size(40.dp).clip(CircleShape).background(V29.chip), contentAlignment = Alignment.Center) {
                Icon(Icons.Filled.Add, null, Modifier.size(20.dp), tint = V29.ink)
            }
            Column(Modifier.weight(1f)) {
                Text(Sw.t(if (busy) "Opening…" else "Open a USD account"), style = V29.text(15, FontWeight.SemiBold), maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(Sw.t("Hold US dollars next to your shillings."), style = V29.text(14, color = V29.muted), maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, Modifier.size(20.dp), tint = V29.muted)
        }
        // The error stays under the row until the next tap clears it.
        err?.let { FormError(it) }
    }
}

@Composable
fun AccountsSheet(store: Store, close: () -> Unit, openDetail: (String) -> Unit) {
    // null means not yet loaded, which the total below treats differently from an empty list.
    var vaultList by remember { mutableStateOf<List<Vault>?>(null) }
    // The fetch reruns whenever store.vaultsVersion changes; a failed call becomes an empty list,
    // so the total then shows without savings instead of staying on "…".
    LaunchedEffect(store.vaultsVersion) {
        vaultList = runCatching { store.api.vaults() }.getOrDefault(emptyList())
    }
    val balance = store.balance
    SheetFrame("Accounts", trailing = "Done" to close) {
        Column(Modifier.padding(horizontal = 20.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Column(Modifier.v29Card().padding(20.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(Sw.t("Total wealth"), style = V29.text(14, FontWeight.Medium, V29.muted))
                // The total waits for both the balance and the vault list, so a partial sum is
                // never shown.
                val wealth = if (balance != null && vaultList != null)
                    Pesa.money(totalWealth(balance.available, vaultList!!, balance.others, balance.currency, Pesa.tzsPerUsd), balance.currency)
                else "…"
                FitText(AnnotatedString(wealth), V29.text(40, FontWeight.Bold, letterSpacing = -2.4f), 0.5f)
                // The count is floored at 1, so an empty accounts list still reads "1 accounts".
                Text("${store.accounts.size.coerceAtLeast(1)} accounts · savings vaults included", style = V29.text(14, color = V29.muted))
            }
            if (balance != null) Column(
                Modifier.v29Card().press(Sw.t("Main account"), scale = 0.98f) { close(); openDetail(balance.currency) }.padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Box(Modifier.size(40.dp).clip(CircleShape).background(V29.chip), contentAlignment = Alignment.Center) {
                        Text(currencyMark(balance.currency), style = V29.text(20))
                    }
                    Column(Modifier.weight(1f)) {
                        Text(Sw.t("Main account"), style = V29.text(18, FontWeight.SemiBold, letterSpacing = -0.72f))
                        Text(
                            Sw.t(currencyName(balance.currency)) + " · " + balance.currency.uppercase(),
                            style = V29.text(14, color = V29.muted),
                        )
                    }
                    Icon(Ic.chevronRight, null, Modifier.size(20.dp), tint = V29.muted)
                }
                FitText(AnnotatedString(Pesa.money(balance.balance, balance.currency)), V29.text(34, FontWeight.Bold, letterSpacing = -1.7f), 0.5f)
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    Chip("Pending", Pesa.money(0.0, balance.currency), Icons.Filled.Schedule, Modifier.weight(1f))
                    Chip("Reserve", Pesa.money(balance.reserved, balance.currency), Icons.Filled.Lock, Modifier.weight(1f))
                }
            }
            val showOpenUsd = store.usdAccounts && store.usd == null
            // The card appears when there are other balances, the open-USD row, or both, and needs
            // the main balance to have loaded.
            if (balance != null && (balance.others.isNotEmpty() || showOpenUsd)) {
                Column(Modifier.v29Card().padding(20.dp)) {
                    V29Section("Other currencies", Modifier.padding(bottom = 4.dp))
                    balance.others.forEachIndexed { i, b ->
                        if (i > 0) RowDivider()
                        AccountRow(b, isMain = false, onClick = { close(); openDetail(b.currency) })
                    }
                    // The divider is drawn only when currency rows sit above the open-USD row.
                    if (showOpenUsd) { if (balance.others.isNotEmpty()) RowDivider(); OpenUsdRow(store) }
                }
            }
        }
    }
}

@Composable
private fun Chip(label: String, value: String, icon: ImageVector, modifier: Modifier) {
    Row(
        modifier.clip(RoundedCornerShape(16.dp)).background(V29.chip).padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(28.dp).clip(CircleShape).background(V29.card), contentAlignment = Alignment.Center) {
            Icon(icon, null, Modifier.size(14.dp), tint = V29.ink)
        }
        Column {
            Text(Sw.t(label), style = V29.text(12, FontWeight.Medium, V29.muted))
            Text(value, style = V29.text(15, FontWeight.SemiBold), maxLines = 1)
        }
    }
}

@Composable
fun BalanceDetailSheet(store: Store, currency: String, close: () -> Unit) {
    val context = LocalContext.current
    val accounts = store.accounts
    // The lookup ignores case, and the result is null both before accounts load and when no
    // account matches, which shows the loading text in either case.
    val balance = accounts.firstOrNull { it.currency.equals(currency, ignoreCase = true) }
    SheetFrame("Balance", "Close" to close) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            if (balance == null) { T("Loading…", 14, color = k.secondary) } else {
                val name = currencyName(balance.currency)
                Column(
                    Modifier.fillMaxWidth().kitCard().padding(horizontal = 16.dp, vertical = 20.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Headline(accountMoney(balance.balance, balance.currency), 48, maxLines = 1)
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        T(name, weight = FontWeight.Bold, color = Color.Black, size = 12,
                            modifier = Modifier.clip(CircleShape).background(Palette.green).padding(horizontal = 10.dp, vertical = 4.dp))
                        T("Today", weight = FontWeight.SemiBold, color = k.secondary, size = 13)
                    }
                }
                Column(Modifier.fillMaxWidth().kitCard().padding(16.dp)) {
                    Headline("Details", size = 22)
                    // Each pair is destructured into a label and an amount, and a 1 dp divider is
                    // drawn before every row except the first.
                    listOf("Available" to balance.available, "Pending" to 0.0, "Reserve" to balance.reserved).forEachIndexed { i, (label, amt) ->
                        if (i > 0) Box(Modifier.fillMaxWidth().background(k.background).height(1.dp))
                        Row(Modifier.fillMaxWidth().padding(vertical = 12.dp)) {
                            T(label, color = k.secondary, size = 14, modifier = Modifier.weight(1f))
                            T(accountMoney(amt, balance.currency), weight = FontWeight.SemiBold, size = 15)
                        }
                    }
                }
                // Shown only for USD balances, ignoring case.
                if (balance.currency.equals("USD", true)) T("Withdrawals are paid from your TZS account. To use dollars, convert them to TZS first.", color = k.secondary, size = 13)
                Row(
                    Modifier.fillMaxWidth().kitCard().press(Sw.t("Get help with this"), scale = 0.98f) {
                        // runCatching absorbs a failed launch, for example when no app handles the
                        // send intent, so the tap then does nothing instead of crashing.
                        runCatching {
                            context.startActivity(
                                Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@wallet.example?subject=Help%20with%20Balance")),
                            )
                        }
                    }.padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Box(Modifier.size(30.dp).clip(CircleShape).background(k.background), contentAlignment = Alignment.Center) { T("?", size = 13, weight = FontWeight.Bold) }
                    T("Get help with this", weight = FontWeight.SemiBold, size = 15, modifier = Modifier.weight(1f))
                    Icon(Ic.chevronRight, null, tint = k.secondary)
                }
            }
        }
    }
}

/** One line of [text] in [style], shrunk step by step (down to [minScale] of its size) until it fits. */
@Composable
fun FitText(text: AnnotatedString, style: TextStyle, minScale: Float) {
    // The scale is keyed on the text only, so new text starts again at full size, while a style
    // change keeps the current scale.
    var scale by remember(text) { mutableFloatStateOf(1f) }
    Text(
        text, style = style.copy(fontSize = style.fontSize * scale), maxLines = 1, softWrap = false,
        onTextLayout = { if (it.hasVisualOverflow && scale > minScale) scale = (scale - 0.05f).coerceAtLeast(minScale) },
    )
}
