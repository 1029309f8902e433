/*
 * Manages group pots. It parses pot JSON into Pot and PotPerson values, wraps the pot endpoints as
 * suspend extensions on Api, and renders three sheets that call them. PotsSheet is the entry
 * point: its local state decides whether to show the pot list, the creation form or one pot's
 * detail. Closing a detail sheet bumps a counter that reloads the list. In the detail sheet,
 * chipping in and closing a pot each need a balance or input check, then an AuthorizeDialog
 * confirmation, and only then the network call; every successful call replaces the shown pot with
 * the server's copy.
 */
package com.velsarel.wallet

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.util.UUID
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Group pots: money collected for an occasion. Friends chip in; chipping in goes through the
 * fee and confirm dialog.
 */

// ---------- wire ----------

private fun pot(json: JSONObject): Pot = Pot(
    id = json.getString("id"),
    title = json.optString("title"),
    occasion = json.optString("occasion"),
    forName = json.optString("forName"),
    // A null goal means the pot has no goal.
    goal = if (json.isNull("goal")) null else json.optDouble("goal"),
    status = json.optString("status"),
    total = json.optDouble("total", 0.0),
    contributors = json.optInt("contributors"),
    isOrganiser = json.optBoolean("isOrganiser"),
    people = json.optJSONArray("people")?.let { array ->
        (0 until array.length()).map { i ->
            val person = array.getJSONObject(i)
            // A null amount shows up later as a contributor row with a name and no figure.
            PotPerson(
                name = person.optString("name"),
                amount = if (person.isNull("amount")) null else person.optDouble("amount"),
            )
        }
    } ?: emptyList(),
    link = json.optString("link"),
)

/**
 * A missing or non-array key yields an empty list. Each element goes through pot, so an element
 * without "id" makes getString throw and fails the whole list.
 */
private fun potList(json: JSONObject, key: String): List<Pot> {
    val array = json.optJSONArray(key) ?: return emptyList()
    return (0 until array.length()).map { pot(array.getJSONObject(it)) }
}

/**
 * The pair is (organised, joined), and PotsSheet reads it in that order as first and second. The
 * cast throws if call returns anything other than a JSONObject.
 */
suspend fun Api.pots(): Pair<List<Pot>, List<Pot>> {
    val json = call("GET", "api/v1/pots") as JSONObject
    return potList(json, "organised") to potList(json, "joined")
}

/**
 * The response wraps the pot under "pot", just like the create, chip-in and close responses.
 */
suspend fun Api.pot(id: String): Pot {
    val json = call("GET", "api/v1/pots/$id") as JSONObject
    return pot(json.getJSONObject("pot"))
}

/**
 * A null goal is left out of the body entirely rather than sent as null.
 */
suspend fun Api.createPot(title: String, occasion: String, forName: String, goal: Long?): Pot {
    val body = JSONObject().put("title", title).put("occasion", occasion).put("forName", forName)
    if (goal != null) body.put("goal", goal)
    val json = call("POST", "api/v1/pots", body = body) as JSONObject
    return pot(json.getJSONObject("pot"))
}

/**
 * The amount sent is the bare chip-in without the fee. The key lets the server recognise a
 * repeated request; PotDetailSheet decides when a new key is made.
 */
suspend fun Api.chipIn(id: String, amount: Long, key: String): Pot {
    val body = JSONObject().put("amount", amount).put("idempotencyKey", key)
    val json = call("POST", "api/v1/pots/$id/contribute", body = body) as JSONObject
    return pot(json.getJSONObject("pot"))
}

/**
 * A null phone means paying out to the caller ("to": "me"). Otherwise only digits are kept, so
 * "+255 712 345 678" is sent as "255712345678".
 */
suspend fun Api.closePot(id: String, phone: String?): Pot {
    val body = if (phone == null) {
        JSONObject().put("to", "me")
    } else {
        JSONObject()
            .put("to", "phone")
            .put("phone", phone.filter(Char::isDigit))
    }
    val json = call("POST", "api/v1/pots/$id/close", body = body) as JSONObject
    return pot(json.getJSONObject("pot"))
}

// ---------- UI ----------

private fun formatTzs(v: Double): String = Pesa.money(v, "TZS")

/**
 * Root of the pots flow. The opened and creating state variables pick which sheet is composed, and
 * this state lives here, so it survives while a child sheet is on screen.
 */
@Composable
fun PotsSheet(store: Store, close: () -> Unit) {
    // Null until the first load succeeds. A later failed reload keeps the previous lists and only
    // sets error.
    var lists by remember { mutableStateOf<Pair<List<Pot>, List<Pot>>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var creating by remember { mutableStateOf(false) }
    var opened by remember { mutableStateOf<Pot?>(null) }
    var link by remember { mutableStateOf("") }
    // Has no meaning as a number; incrementing it is what triggers a reload.
    var refresh by remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()

    // Keyed on refresh, so the effect runs once on entry and again after each increment. A success
    // clears any earlier error.
    LaunchedEffect(refresh) {
        runCatching { store.api.pots() }
            .onSuccess { lists = it; error = null }
            .onFailure { error = it.message }
    }

    // The detail sheet takes priority over the creation form. The early return skips composing the
    // list frame, but the remembered state above stays alive.
    opened?.let { pot ->
        PotDetailSheet(store, pot) {
            opened = null
            // Reloads the list so totals and statuses changed inside the detail sheet are shown.
            refresh++
        }
        return
    }
    if (creating) {
        // On success the form is dismissed and the new pot opens straight in the detail sheet;
        // closing that sheet then triggers the reload.
        NewPotSheet(store, { creating = false }) { created ->
            creating = false
            opened = created
        }
        return
    }

    SheetFrame("Pots", trailing = "Close" to close) {
        Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
            T(
                "Collect money for a birthday, a wedding or a send-off. Friends chip in from " +
                    "VelsaRel or by mobile money with your link.",
                size = 15,
                color = k.secondary,
            )

            PrimaryPill("Start a pot") { creating = true }

            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // take(200) caps what can be typed or pasted into the link field.
                InputBox(
                    link,
                    { link = it.take(200) },
                    Sw.t("Have a pot link? Paste it"),
                    size = 15,
                    radius = 12.dp,
                    modifier = Modifier.weight(1f),
                )
                // Recomputed on each recomposition from the current text. A null result greys out
                // "Open" and disables its press.
                val linkId = PotRules.id(link)
                T(
                    "Open",
                    size = 15,
                    weight = FontWeight.SemiBold,
                    color = if (linkId == null) k.secondary else k.text,
                    modifier = Modifier.press(Sw.t("Open"), enabled = linkId != null) {
                        // linkId is captured at composition time; the null check only guards the
                        // launch in case it is somehow null.
                        scope.launch {
                            val id = linkId ?: return@launch
                            runCatching { store.api.pot(id) }
                                .onSuccess {
                                    // Clearing the field after opening means returning to the list
                                    // shows an empty link box.
                                    opened = it
                                    link = ""
                                }
                                .onFailure { error = it.message }
                        }
                    },
                )
            }
            // Reports failures from both the list load and the Open lookup.
            error?.let { T(it, size = 14, color = k.negative, weight = FontWeight.SemiBold) }

            // A local copy lets the null check smart-cast the delegated state.
            val value = lists
            if (value == null) {
                T("Loading…", size = 15, color = k.secondary)
            } else {
                T("Your pots", size = 13, weight = FontWeight.SemiBold, color = k.secondary)
                // The organised section and its heading are always shown once loaded; the joined
                // section appears only when it has entries.
                if (value.first.isEmpty()) {
                    T("You haven't started a pot yet.", size = 15, color = k.secondary)
                }
                value.first.forEach { pot -> PotRow(pot) { opened = pot } }
                if (value.second.isNotEmpty()) {
                    T(
                        "Pots you chipped into",
                        size = 13,
                        weight = FontWeight.SemiBold,
                        color = k.secondary,
                    )
                    value.second.forEach { pot -> PotRow(pot) { opened = pot } }
                }
            }
        }
    }
}

/**
 * One tappable card. Open pots show the contributor count and closed pots show "Closed", with the
 * total on the right either way.
 */
@Composable
private fun PotRow(pot: Pot, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .kitCard()
            .press(pot.title, scale = 0.98f, onClick = onClick)
            .padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Ic.heart, contentDescription = null, modifier = Modifier.size(24.dp), tint = V29.ink)
        Column(modifier = Modifier.weight(1f)) {
            T(pot.title, size = 16, weight = FontWeight.SemiBold, maxLines = 1)
            T(
                if (pot.open) {
                    Sw.t("%d chipped in", pot.contributors)
                } else {
                    Sw.t("Closed")
                },
                size = 13,
                color = k.secondary,
            )
        }
        T(formatTzs(pot.total), size = 16, weight = FontWeight.Bold)
    }
}

/**
 * Form for a new pot. It calls onCreated with the server's pot on success and leaves the screen
 * change to the caller.
 */
@Composable
private fun NewPotSheet(store: Store, close: () -> Unit, onCreated: (Pot) -> Unit) {
    var title by remember { mutableStateOf("") }
    // Starting value of the occasion picker; the menu below replaces it with one of
    // PotRules.occasions.
    var occasion by remember { mutableStateOf("birthday") }
    var menu by remember { mutableStateOf(false) }
    var forName by remember { mutableStateOf("") }
    var goal by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    SheetFrame("Start a pot", trailing = "Close" to close) {
        Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
            InputBox(
                title,
                { title = it.take(60) },
                Sw.t("Name of the pot, e.g. Neema's birthday"),
                size = 16,
                radius = 12.dp,
            )

            Column {
                T(
                    "${Sw.t("Occasion")}: ${Sw.t(PotRules.label(occasion))} ▾",
                    size = 16,
                    modifier = Modifier.press(Sw.t("Occasion")) { menu = true },
                )
                // Opened by pressing the occasion label. Picking an item both sets the occasion
                // and closes the menu.
                DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                    PotRules.occasions.forEach { value ->
                        DropdownMenuItem(
                            text = { Text(Sw.t(PotRules.label(value))) },
                            onClick = {
                                occasion = value
                                menu = false
                            },
                        )
                    }
                }
            }

            InputBox(
                forName,
                { forName = it.take(40) },
                Sw.t("Who is it for? (optional)"),
                size = 16,
                radius = 12.dp,
            )
            AmountField("Goal (optional)", goal, { goal = it })
            // Tapping a chip writes its preset into the same goal text that AmountField edits.
            AmountChips(goal, listOf(50_000, 100_000, 200_000, 500_000)) { goal = it }

            T(
                "Only you see how much each person gives. Friends see who chipped in.",
                size = 13,
                color = k.secondary,
            )
            error?.let { T(it, size = 14, color = k.negative, weight = FontWeight.SemiBold) }

            // The button needs at least 2 characters after trimming, so " a " (trimmed length 1)
            // keeps it disabled. busy also disables it during a request.
            PrimaryPill(
                if (busy) Sw.t("Creating…") else Sw.t("Create pot"),
                enabled = title.trim().length >= 2 && !busy,
            ) {
                // busy is set before launching so a second tap cannot start another create while
                // one is in flight.
                busy = true
                error = null
                scope.launch {
                    runCatching {
                        // When positiveAmount returns null, createPot receives a null goal and
                        // omits it.
                        store.api.createPot(title.trim(), occasion, forName.trim(), positiveAmount(goal)?.toLong())
                    }
                        .onSuccess { onCreated(it) }
                        .onFailure { error = it.message }
                    // Reset after both outcomes, so a failed create can be retried.
                    busy = false
                }
            }
        }
    }
}

/**
 * Shows one pot and handles chipping in, sharing and closing. Every successful call replaces pot
 * with the server's copy, so this sheet never computes totals itself.
 */
@Composable
private fun PotDetailSheet(store: Store, initial: Pot, close: () -> Unit) {
    var pot by remember { mutableStateOf(initial) }
    var amount by remember { mutableStateOf("") }
    // Idempotency key sent with the chip-in request; a changed amount gets a new one.
    var idempotencyKey by remember(amount) { mutableStateOf(UUID.randomUUID().toString()) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Shows the thank-you row after a successful chip-in; it is cleared when the next chip-in is
    // authorised.
    var thanks by remember { mutableStateOf(false) }
    // Index into the Segmented control: 0 pays out to the organiser, 1 to the typed phone number.
    var payToOther by remember { mutableIntStateOf(0) }
    var phone by remember { mutableStateOf("") }
    var authorizeChip by remember { mutableStateOf(false) }
    var authorizeClose by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // Null for anything under 500 or without a positive amount, so "499" gives null and disables
    // the chip-in button, while "500" gives 500.
    val chipAmount = positiveAmount(amount)?.toLong()?.takeIf { it >= 500 }

    // The dialog needs both the flag and a valid amount, so it can only open for an amount that
    // passed the button's checks.
    if (authorizeChip && chipAmount != null) {
        AuthorizeDialog(
            Sw.t("Chip in %s", formatTzs(chipAmount.toDouble())),
            onDismiss = { authorizeChip = false },
            onAuthorize = {
                authorizeChip = false
                busy = true
                error = null
                thanks = false
                scope.launch {
                    // The key is replaced only after a successful chip-in or a changed amount, so
                    // a retry of the same amount after a failure sends the same key again and the
                    // server can match it to the earlier attempt.
                    runCatching { store.api.chipIn(pot.id, chipAmount, idempotencyKey) }
                        .onSuccess {
                            pot = it
                            idempotencyKey = UUID.randomUUID().toString()
                            amount = ""
                            thanks = true
                            // Asks the store to refresh after money has moved; the balance check
                            // below reads store.available.
                            store.refresh()
                        }
                        .onFailure { error = it.message }
                    busy = false
                }
            },
        )
    }
    // The payout target is read when the user confirms, so changing the segment while the dialog
    // is open changes where the money goes.
    if (authorizeClose) {
        AuthorizeDialog(
            Sw.t("Close the pot and pay out %s?", formatTzs(pot.total)),
            onDismiss = { authorizeClose = false },
            onAuthorize = {
                authorizeClose = false
                busy = true
                error = null
                scope.launch {
                    // The phone is passed only in "pay to someone" mode; closePot strips it to
                    // digits.
                    runCatching { store.api.closePot(pot.id, if (payToOther == 1) phone else null) }
                        .onSuccess { pot = it; store.refresh() }
                        .onFailure { error = it.message }
                    busy = false
                }
            },
        )
    }

    SheetFrame(pot.title, trailing = "Close" to close) {
        Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
            Column(
                modifier = Modifier.fillMaxWidth().kitCard().padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // An empty forName is dropped, so only the occasion label shows, without a
                // trailing " · ".
                val forName = pot.forName.takeIf { it.isNotEmpty() }
                val occasion = listOfNotNull(
                    Sw.t(PotRules.label(pot.occasion)),
                    forName?.let { Sw.t("for %s", it) },
                ).joinToString(" · ")
                T(occasion, size = 13, color = k.secondary)
                T(formatTzs(pot.total), size = 34, weight = FontWeight.Bold)
                val goal = pot.goal
                val contributors = if (goal != null) {
                    Sw.t("%d chipped in · goal %s", pot.contributors, formatTzs(goal))
                } else {
                    Sw.t("%d chipped in", pot.contributors)
                }
                T(contributors, size = 14, color = k.secondary)
                // Shown only for a positive goal, which avoids dividing by zero. minOf caps
                // progress at 1: a total of 150000 against a goal of 100000 draws a full bar, and
                // 25000 against 100000 draws 0.25.
                goal?.takeIf { it > 0 }?.let { target ->
                    LinearProgressIndicator(
                        progress = { (minOf(pot.total, target) / target).toFloat() },
                        modifier = Modifier.fillMaxWidth(),
                        color = Palette.green,
                    )
                }
            }

            // Sharing is offered only while the pot is open. It sends the title line and the pot
            // link through the system share chooser.
            if (pot.open) {
                OutlinePill("Share link") {
                    context.startActivity(
                        Intent.createChooser(
                            Intent(Intent.ACTION_SEND).setType("text/plain")
                                .putExtra(Intent.EXTRA_TEXT, "${Sw.t("Chip in for %s", pot.title)}\n${pot.link}"),
                            null,
                        ),
                    )
                }
            }
            error?.let { T(it, size = 14, color = k.negative, weight = FontWeight.SemiBold) }

            if (pot.open) {
                // The thank-you row appears above the amount field after a success; the amount
                // field itself has already been cleared.
                if (thanks) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Filled.CheckCircle, contentDescription = null, modifier = Modifier.size(20.dp), tint = k.text)
                        T("Thank you, you're in!", size = 16, weight = FontWeight.SemiBold)
                    }
                }
                AmountField("Chip in", amount, { amount = it })
                AmountChips(amount, listOf(5_000, 10_000, 20_000, 50_000)) { amount = it }
                // Shows the amount plus PotRules.fee and the fee alone, matching the total the
                // balance check uses.
                chipAmount?.let { value ->
                    T(
                        Sw.t(
                            "You pay %s (includes %s VelsaRel fee, 2.5%%).",
                            formatTzs((value + PotRules.fee(value)).toDouble()),
                            formatTzs(PotRules.fee(value).toDouble()),
                        ),
                        size = 13,
                        color = k.secondary,
                    )
                }
                // "Sending…" takes priority over the amount label while a request is running.
                PrimaryPill(
                    when {
                        busy -> Sw.t("Sending…")
                        chipAmount != null -> Sw.t("Chip in %s", formatTzs(chipAmount.toDouble()))
                        else -> Sw.t("Chip in")
                    },
                    enabled = chipAmount != null && !busy,
                ) {
                    // The button is enabled only when chipAmount is non-null, which is what the !!
                    // relies on.
                    val value = chipAmount!!
                    // The check includes the fee, so an amount the balance covers on its own can
                    // still be refused once the fee is added.
                    if (value + PotRules.fee(value) > store.available) {
                        error = Sw.t("Not enough balance. Available: %s", formatTzs(store.available))
                    } else {
                        authorizeChip = true
                    }
                }
            } else {
                // Shown in place of the chip-in controls once the server reports the pot as not
                // open.
                T("This pot is closed. The money has been paid out.", size = 15, color = k.secondary)
            }

            T("Who chipped in", size = 13, weight = FontWeight.SemiBold, color = k.secondary)
            if (pot.people.isEmpty()) {
                T("No one yet. Share the link to get started.", size = 15, color = k.secondary)
            }
            // Rows whose amount is null show only the name, as the amount Text is skipped.
            pot.people.forEach { person ->
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    T(person.name, size = 15, modifier = Modifier.weight(1f))
                    person.amount?.let { T(formatTzs(it), size = 15, weight = FontWeight.SemiBold) }
                }
            }
            if (pot.isOrganiser) {
                T("Only you see the amounts.", size = 12, color = k.secondary)
            }

            // Payout controls appear only for the organiser of an open pot.
            if (pot.isOrganiser && pot.open) {
                T("When you're ready", size = 13, weight = FontWeight.SemiBold, color = k.secondary)
                Segmented(listOf(Sw.t("Pay to me"), Sw.t("Pay to someone")), payToOther) { payToOther = it }
                if (payToOther == 1) {
                    InputBox(
                        phone,
                        { phone = it.take(20) },
                        Sw.t("Their VelsaRel number"),
                        KeyboardType.Phone,
                        16,
                        12.dp,
                    )
                }
                OutlinePill(
                    if (busy) Sw.t("Paying out…") else Sw.t("Close and pay out"),
                ) {
                    // Presses while busy are ignored, since this pill has no enabled flag.
                    if (!busy) {
                        if (payToOther == 0) {
                            authorizeClose = true
                        } else {
                            // Only digits count, so "0712 345 67" (9 digits) opens the dialog.
                            // With fewer than 9 digits the press does nothing and shows no
                            // message.
                            val length = phone.count(Char::isDigit)
                            if (length >= 9) authorizeClose = true
                        }
                    }
                }
            }
        }
    }
}
