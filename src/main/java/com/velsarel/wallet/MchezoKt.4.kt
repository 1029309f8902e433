/*
 * Shows the detail screen for one savings circle: status and round, this round's pot and
 * recipient, payment progress, the action card, members, payout order and any held deposit. A
 * local copy of the circle lives in remembered state, and only the run and invite helpers replace
 * it after a server call, sharing the busy and error flags with them. Actions can request
 * authorization by handing over a title and a continuation, which runs only once the dialog is
 * confirmed, while cancelling first needs a separate confirm dialog. A private helper opens an
 * external chat app for a phone number reduced to digits and a plus sign.
 */
package com.velsarel.wallet

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.net.toUri
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant

@Composable
internal fun CircleDetailSheet(
    store: Store,
    circle: Circle,
    onChange: (Circle) -> Unit,
    onChat: (Circle) -> Unit,
    onBack: () -> Unit,
) {
    // remember has no key, so a different circle passed in later by the parent does not replace
    // this copy; only the run and invite helpers write it through cState.
    val cState = remember { mutableStateOf(circle) }
    var c by cState
    // Kept as a State object as well as a delegate, so the invite helper can read and reset the
    // number outside this composable.
    val phoneState = remember { mutableStateOf("") }
    var phone by phoneState
    // Starts true and is only handed to Actions, which decides what it affects.
    var randomOrder by remember { mutableStateOf(true) }
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    // True only while the cancel confirmation below is showing.
    var confirmCancel by remember { mutableStateOf(false) }
    // Null hides the prompt for a number with no account; picking a new contact resets it.
    val notOnVelsaRelState = remember { mutableStateOf<String?>(null) }
    var notOnVelsaRel by notOnVelsaRelState
    val inviteCodeState = remember { mutableStateOf<String?>(null) }
    var chatOn by remember { mutableStateOf(false) }
    // Holds the dialog title and the action to run once confirmed; null means no dialog is shown.
    var authorize by remember { mutableStateOf<Pair<String, () -> Unit>?>(null) }
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    // Clearing notOnVelsaRel here keeps the prompt from naming the number that was there before
    // the pick.
    val pickContact = rememberContactPicker { p ->
        phone = p.phone
        notOnVelsaRel = null
    }

    // Every circle action goes through here (circleDetailSheetRun): busy while it runs, the old
    // error cleared first, the returned circle becomes the local copy and goes to the parent.
    // moved (money moved, or a cancel) also refreshes the wallet.
    fun run(action: String, body: JSONObject, moved: Boolean = false) =
        circleDetailSheetRun(scope, errorState, busyState, store, cState, onChange, action, body, moved)

    // A 404 means the number has no account: it is kept in notOnVelsaRel for the WhatsApp prompt,
    // with the referral invite code. The field is cleared only on success.
    fun invite() = circleDetailSheetInvite(
        scope, phoneState, notOnVelsaRelState, errorState, busyState, store, onChange, cState, inviteCodeState,
    )

    // wa.me with the circle, the amount and the invite link.
    fun whatsApp(phone: String) = ctx.circleDetailSheetWhatsApp(cState, inviteCodeState, phone)

    // The group chat is only offered once the member has joined and the messages load.
    LaunchedEffect(c.id, c.you.status) {
        // Keyed on the id and your status, so a run that moves you from invited to joined
        // re-checks. The loaded messages are thrown away; only whether the call succeeded counts,
        // and any exception leaves chatOn false.
        chatOn = c.you.status == "joined" &&
            runCatching { store.api.groupMessages(c.id, Int.MAX_VALUE) }.isSuccess
    }

    // Confirming clears authorize before calling go, so a go that opens a new authorization keeps
    // it instead of having it wiped afterwards.
    authorize?.let { (title, go) ->
        AuthorizeDialog(title, { authorize = null }) {
            authorize = null
            go()
        }
    }

    // Confirming closes the dialog and sends cancel with an empty body; the explanation text
    // depends on whether the circle is already active.
    if (confirmCancel) {
        AlertDialog(
            onDismissRequest = { confirmCancel = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmCancel = false
                    run("cancel", JSONObject())
                }) { Text(Sw.t("Cancel circle"), color = K.negative) }
            },
            dismissButton = {
                TextButton(onClick = { confirmCancel = false }) { Text(Sw.t("Keep it")) }
            },
            title = { Text(Sw.t("Cancel circle?")) },
            text = {
                T(
                    if (c.status == "active")
                        "Everything paid into round 1, and every deposit, goes back to each member's wallet."
                    else "Invites are withdrawn, and any deposits go back to members' wallets.",
                    14
                )
            },
        )
    }

    // The circle name is the sheet title, and the Back button calls onBack.
    SheetFrame(c.name, "Back" to onBack) {
        Column(
            Modifier.padding(horizontal = 20.dp).padding(top = 8.dp, bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Only joined members count for the avatars, the people count and the progress bar;
            // invited or other statuses are left out.
            val joined = c.members.filter { it.status == "joined" }
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // The negative spacing overlaps avatars by 8dp, and the border in the canvas
                // colour keeps their edges apart; at most four are drawn while the count below
                // uses all joined members.
                Row(horizontalArrangement = Arrangement.spacedBy((-8).dp)) {
                    joined.take(4).forEach { member ->
                        Box(Modifier.border(2.dp, V29.canvas, CircleShape)) { Avatar(member.name, 32) }
                    }
                }
                Text(Sw.t("%d people. One shared plan.", joined.size), style = V29.text(13, color = V29.muted))
            }
            V29Title("A little together.\nA bigger next step.")

            Column(Modifier.v29Card().padding(22.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // For an active circle in round 2 of 5 this reads Round 2 of 5; otherwise the
                    // status is capitalised, so pending becomes Pending, and then translated.
                    val label = if (c.status == "active") Sw.t("Round %d of %d", c.round, c.rounds)
                    else Sw.t(c.status.replaceFirstChar { it.uppercase() })
                    Text(
                        label,
                        Modifier.clip(CircleShape).background(V29.chip)
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                        style = V29.text(13, FontWeight.Medium)
                    )
                    Spacer(Modifier.weight(1f))
                    Text(c.frequencyText, style = V29.text(13, color = V29.muted))
                }
                Text(Sw.t("This round's pot"), Modifier.padding(top = 12.dp), style = V29.text(15, color = V29.muted))
                SaveFigure(c.pot, 38)
                // A recipient is shown only while the circle is active, even if the field is set
                // in other states.
                val recipient = c.recipient?.takeIf { c.status == "active" }
                if (recipient != null) {
                    Hairline(Modifier.padding(vertical = 8.dp))
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(14.dp)
                    ) {
                        Avatar(recipient, 48)
                        Column {
                            Text(Sw.t("For %s", recipient), style = V29.text(17, FontWeight.SemiBold))
                            // The due line appears only when nextDueAt is present.
                            c.nextDueAt?.let {
                                Text(Sw.t("due %s", shortDay(it)), style = V29.text(13, color = V29.muted))
                            }
                        }
                    }
                    // One bar segment per joined member, with the first paid segments filled: with
                    // 5 joined and 3 paid, three are ink and two are field colour, whichever
                    // members actually paid.
                    val paid = joined.count { it.paidThisRound }
                    Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        joined.indices.forEach { i ->
                            Box(
                                Modifier.weight(1f).height(5.dp).clip(CircleShape)
                                    .background(if (i < paid) V29.ink else V29.field)
                            )
                        }
                    }
                    Text(Sw.t("%d of %d paid.", paid, joined.size), style = V29.text(13, color = V29.muted))
                }
            }

            // The banner stays until the next action clears the error; its click handler does
            // nothing.
            error?.let { Banner(it, K.negative, K.negative.copy(alpha = 0.1f)) {} }

            Column(Modifier.v29Card().padding(20.dp)) {
                // Passes the local run and invite functions by reference, so every action the card
                // starts shares the same busy, error and circle state.
                Actions(
                    c, busy, phone, { phone = it }, pickContact, notOnVelsaRel, { whatsApp(it) },
                    randomOrder, { randomOrder = it }, ::run, ::invite, { confirmCancel = true },
                    { title, go -> authorize = title to go },
                )
            }

            // Opens the chat with the current local copy of the circle, not the one first passed
            // in.
            if (chatOn) OutlinePill("Group chat") { onChat(c) }

            Column(Modifier.v29Card().padding(horizontal = 22.dp, vertical = 18.dp)) {
                // Removing a member sends only the member id and does not set moved.
                Members(c, busy) { id -> run("remove", JSONObject().put("memberId", id)) }
            }

            // Members without a payout round are left out, and the card is hidden when none have
            // one; the rest are listed in ascending round order.
            val order = c.members.filter { it.payoutRound != null }.sortedBy { it.payoutRound }
            if (order.isNotEmpty()) {
                Column(Modifier.v29Card().padding(horizontal = 22.dp, vertical = 18.dp)) {
                    Text(
                        Sw.t("Everyone gets a turn."), Modifier.padding(bottom = 6.dp),
                        style = V29.text(18, FontWeight.SemiBold, letterSpacing = -0.72f)
                    )
                    // A hairline goes only between rows, not before the first.
                    order.forEachIndexed { i, member ->
                        if (i > 0) Hairline()
                        Row(
                            Modifier.padding(vertical = 14.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(14.dp)
                        ) {
                            // Members who have already received their pot get the lime badge with
                            // contrasting text; others get the tile colour.
                            Box(
                                Modifier.size(36.dp).clip(CircleShape)
                                    .background(if (member.received) V29.lime else V29.tile),
                                contentAlignment = Alignment.Center
                            ) {
                                Text(
                                    member.payoutRound.toString(),
                                    style = V29.text(14, FontWeight.Medium, if (member.received) V29.onLime else V29.ink)
                                )
                            }
                            Column(Modifier.weight(1f)) {
                                Text(
                                    if (member.isYou) Sw.t("You") else member.name,
                                    style = V29.text(15, FontWeight.SemiBold)
                                )
                                Text(member.phoneHint, style = V29.text(13, color = V29.muted))
                            }
                            // Each row shows the same current pot amount, formatted by the
                            // circle's money function.
                            Text(c.money(c.pot), style = V29.text(14, FontWeight.Medium))
                        }
                    }
                }
            }

            // The deposit card appears only when the circle has a deposit, and its note depends on
            // whether yours was used.
            c.deposit?.let { deposit ->
                Row(
                    Modifier.v29Card().padding(22.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(14.dp)
                ) {
                    Icon(Ic.lock, null, Modifier.size(20.dp), V29.ink)
                    Column(Modifier.weight(1f)) {
                        Text(Sw.t("%s deposit held", c.money(deposit)), style = V29.text(15, FontWeight.SemiBold))
                        Text(
                            Sw.t(if (c.you.depositUsed) "It covered a missed round." else "Returned at the end if unused."),
                            style = V29.text(13, color = V29.muted)
                        )
                    }
                }
            }

            Text(
                Sw.t("No interest. Each pot pays only when everyone has contributed."),
                style = V29.text(13, color = V29.muted)
            )
        }
    }
}

/**
 * Returns whether the activity started instead of throwing, so a device with no app to handle the
 * intent just gets false.
 */
private fun Context.openWhatsApp(phone: String, text: String): Boolean {
    // Strips every character except plus and digits, so "+255 712-345 678" becomes
    // "+255712345678".
    val recipient = phone
        .replace(Regex("[^+\\d]"), "")

    // The message text is URI-encoded before it goes into the query, so spaces and symbols
    // survive.
    return runCatching {
        startActivity(
            Intent(
                Intent.ACTION_VIEW,
                "https://https://https://$recipient?text=${Uri.encode(text)}".toUri(),
            )
        )
    }
        .isSuccess
}
