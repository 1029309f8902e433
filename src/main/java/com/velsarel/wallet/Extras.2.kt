/*
 * Shows a three-page welcome tour, a looping dash-offset animation and a receipt card for one
 * transaction, along with the small formatting helpers the card uses. The tour keeps the page
 * index in a remembered int state: the Next button moves it forward, and both the last button and
 * Skip call onDone. The receipt card reads a Txn and a Span and renders label and value rows
 * through ourKv, with amounts from formatAmount and the date from shortDate.
 */
package com.velsarel.wallet

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.DirectionsCar
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.HourglassTop
import androidx.compose.material.icons.outlined.QrCode
import androidx.compose.material.icons.outlined.Send
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.time.ZoneId
import java.time.format.DateTimeFormatter

@Composable
fun WelcomeTour(onDone: () -> Unit) {
    // The Page class is local to this composable, so the pages list is rebuilt on every
    // recomposition and only the index in i persists.
    data class Page(val icon: ImageVector, val tint: Color, val title: String, val body: String)
    val pages = listOf(
        Page(Icons.Outlined.Send, Palette.green, "Send and get paid", "Send to any M-Pesa, Mixx, Airtel or HaloPesa number, or wallet to wallet. Request money, add money and withdraw any time. The fee is shown before you pay."),
        Page(Icons.Outlined.DirectionsCar, Palette.orange, "Everyday services", "Share a ride, shop from local stores and book home services, stays and cars. Your money is held until the trip, order or job is done."),
        Page(Icons.Outlined.Groups, Palette.indigo, "Save together", "Lock money in a savings vault, save as a group with Mchezo and earn when friends join. Everything is in the Services tab."),
    )
    // The index stays between 0 and pages.size - 1 because next only increments below the last
    // page. Plain remember keeps it across recompositions but not across a configuration change.
    val i = remember { mutableIntStateOf(0) }
    Column(Modifier.fillMaxSize().background(K.background).statusBarsPadding().navigationBarsPadding().padding(20.dp), verticalArrangement = Arrangement.spacedBy(24.dp), horizontalAlignment = Alignment.Start) {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // The weighted spacer takes all the free width, which pushes Skip to the end of the
            // row.
            Spacer(Modifier.weight(1f))
            // Skip calls onDone from any page, so the user does not need to step through the tour
            // first.
            T("Skip", 15, FontWeight.SemiBold, K.secondary, Modifier.heightIn(min = 44.dp).press(onClick = onDone).padding(10.dp))
        }
        Column(Modifier.weight(1f).fillMaxWidth().padding(horizontal = 8.dp), verticalArrangement = Arrangement.spacedBy(20.dp, Alignment.CenterVertically), horizontalAlignment = Alignment.CenterHorizontally) {
            val p = pages[i.intValue]
            // Hero icon with a per-page tilt and lift
            StickerIcon(p.icon, p.tint, if (i.intValue == 1) 5f else -5f, 104, if (i.intValue == 0) -35f else 0f)
            T(p.title, 28, FontWeight.Bold, align = TextAlign.Center)
            T(p.body, 17, color = K.secondary, align = TextAlign.Center)
        }
        Row(Modifier.align(Alignment.CenterHorizontally).clip(CircleShape).background(K.text.copy(alpha = 0.06f)).padding(8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // One dot is drawn per page. The current page's dot is drawn at alpha 0.8 and the rest
            // at 0.3, so with i = 1 the middle dot is the dark one.
            pages.indices.forEach { j -> Box(Modifier.size(8.dp).clip(CircleShape).background(K.text.copy(alpha = if (j == i.intValue) 0.8f else 0.3f))) }
        }
        // The lambda captures the state object rather than its value, so each click reads the
        // current index. On the last page it finishes the tour instead of stepping past the end of
        // pages.
        val next: () -> Unit = remember(onDone, pages) { {
            if (i.intValue < pages.size - 1) i.intValue++ else onDone()
        } }
        Box(Modifier.fillMaxWidth().heightIn(min = 52.dp).clip(CircleShape).background(Color(0xFF111111)).press(onClick = next), contentAlignment = Alignment.Center) {
            T(if (i.intValue < pages.size - 1) "Next" else "Get started", 17, FontWeight.SemiBold, Color.White)
        }
    }
}

// animated dash spacing (marching ants)
@Composable
fun animatedDash(): State<Float> {
    val t = rememberInfiniteTransition(label = "dash")
    // The value runs linearly from 0 to 24 over 700 ms and then jumps back to 0. Returning State
    // lets callers read .value only where they draw.
    return t.animateFloat(0f, 24f, infiniteRepeatable(tween(700, easing = LinearEasing), RepeatMode.Restart), label = "p")
}

// =============================================================================
// SHAREABLE RECEIPT CARD
// =============================================================================
@Composable
fun ShareableReceiptCard(t: Txn, span: Span, currency: String) {
    // The match is exact and case-sensitive, so only "Success" or "Approved" count. Any other
    // status, such as "Pending", gets the hourglass icon and the title "Payment pending".
    val ok = t.st == "Success" || t.st == "Approved"
    Box(Modifier.fillMaxWidth().border(1.dp, K.hairline, RoundedCornerShape(20.dp)).background(K.surface, RoundedCornerShape(20.dp)).padding(20.dp), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Box(Modifier.size(54.dp).clip(CircleShape).background(if (ok) Palette.green.copy(alpha = .18f) else Color(0xFFFBBC04).copy(alpha = .18f)), contentAlignment = Alignment.Center) {
                Icon(if (ok) Icons.Outlined.CheckCircle else Icons.Outlined.HourglassTop, null, tint = if (ok) Palette.green else K.warning, modifier = Modifier.size(30.dp))
            }
            T(if (ok) "Receipt" else "Payment ${t.st.lowercase()}", 18, FontWeight.Bold)
            T("$currency ${formatAmount(t.amt)}".replace("$currency ", "$currency "), 30, FontWeight.Bold)
            ourKv("Status", t.st, if (ok) Palette.green else K.warning)
            ourKv("Account", span.handle)
            ourKv("Type", t.type)
            // The net and fee rows appear only when net is present. A missing fee then shows as
            // 0.00 in the currency.
            if (t.net != null) {
                ourKv("Net amount", "$currency ${formatAmount(t.net)}")
                // A fee below 1 is shown as a percentage and anything else as money. For example,
                // 0.5 gives "0.5%" and 250.0 gives the currency followed by "250.00".
                ourKv("Fee", if (t.fee != null && t.fee < 1) "${t.fee}%" else "$currency ${formatAmount(t.fee ?: 0.0)}", Color(0xFFFDBB30))
            }
            ourKv("Reference", t.ref)
            ourKv("Date", shortDate(t.ts))
            Box(Modifier.border(1.dp, K.hairline, RoundedCornerShape(4.dp))) { Icon(Icons.Outlined.QrCode, null, tint = K.text, modifier = Modifier.size(70.dp).padding(8.dp)) }
            T("Example Wallet", 12, color = K.text.copy(alpha = 0.5f))
        }
    }
}

/** One ledger line as the receipt card shows it: status word, amount, net and fee, type, reference, time. */
data class Txn(val st: String, val amt: Double, val net: Double?, val fee: Double?, val type: String, val ref: String, val ts: String)

/** The account on the other side of a line. */
data class Span(val handle: String)

/**
 * Locale.US fixes a comma for grouping and a dot for decimals, whatever the device locale. For
 * example, 1234.5 gives "1,234.50" and -3.0 gives "-3.00".
 */
fun formatAmount(v: Double): String = "%,.2f".format(java.util.Locale.US, v)

// One label / value line of the receipt card; [color] tints the value.
@Composable
fun ourKv(label: String, value: String, color: Color? = null) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        T(label, 14, color = K.secondary, modifier = Modifier.weight(1f))
        T(value, 14, FontWeight.SemiBold, color ?: K.text)
    }
}

internal fun shortDate(iso: String): String {
    // The parsed instant is shifted to the device time zone before formatting, so the day shown is
    // the local calendar day.
    val d = Store.parse(iso)?.atZoneSameInstant(ZoneId.systemDefault())
    // The "d MMM" pattern gives the day without padding and a short month name from the default
    // locale. If parsing yields null, the first ten characters of the input are shown, or the
    // whole string if it is shorter.
    return d?.format(DateTimeFormatter.ofPattern("d MMM")) ?: iso.take(10)
}
