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
private fun CircleDetailSheet(
    store: Store,
    circle: Circle,
    onChange: (Circle) -> Unit,
    onChat: (Circle) -> Unit,
    onBack: () -> Unit,
) {
    // The remember call has no key, so a new circle passed in for the same sheet does not replace
    // c. From here on c changes only through server responses in run and invite.
    var c by remember { mutableStateOf(circle) }
    var phone by remember { mutableStateOf("") }
    var randomOrder by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var confirmCancel by remember { mutableStateOf(false) }
    var notOnVelsaRel by remember { mutableStateOf<String?>(null) }
    var inviteCode by remember { mutableStateOf<String?>(null) }
    var chatOn by remember { mutableStateOf(false) }
    var authorize by remember { mutableStateOf<Pair<String, () -> Unit>?>(null) }
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    val pickContact = rememberContactPicker { p ->
        phone = p.phone
        notOnVelsaRel = null
    }

    // Every circle action goes through here. The busy flag is raised before the call and lowered
    // after it whether it succeeds or fails. The old error is cleared first so a stale message
    // does not sit next to a fresh result. When quiet is true a failure leaves no banner.
    fun run(action: String, body: JSONObject, quiet: Boolean = false) {
        scope.launch {
            busy = true
            error = null
            // On success the returned circle becomes the local copy and is also handed to the
            // parent, so both always show the same state.
            runCatching { store.api.circleAction(c.id, action, body) }
                .onSuccess { c = it; onChange(it) }
                .onFailure { if (!quiet) error = it.message }
            busy = false
        }
    }

    // An invite code in the result marks the number as not yet on VelsaRel. The number is kept in
    // notOnVelsaRel so the WhatsApp prompt can go to it. Without a code, both are reset to null.
    fun invite() {
        scope.launch {
            busy = true
            error = null
            runCatching { store.api.circleInvite(c.id, phone) }
                .onSuccess { result ->
                    c = result.circle
                    onChange(result.circle)
                    notOnVelsaRel = if (result.inviteCode != null) phone else null
                    inviteCode = result.inviteCode
                    // The field is cleared only on success. After a failure the typed number
                    // stays, so the user can retry.
                    phone = ""
                }
                .onFailure { error = it.message }
            busy = false
        }
    }

    fun whatsApp(phone: String) {
        // The message is the circle name and the invite code. With no code it ends after the
        // colon.
        ctx.openWhatsApp(phone, Sw.t("%s: %s", c.name, inviteCode.orEmpty()))
    }

    // The group chat is only offered once the member has joined and the messages load.
    LaunchedEffect(c.id, c.you.status) {
        // Keyed on the circle id and your status, so this check runs again when you join. A failed
        // load hides the chat, and it stays hidden until one of those keys changes.
        chatOn = c.you.status == "joined" &&
            runCatching { store.api.groupMessages(c.id, Int.MAX_VALUE) }.isSuccess
    }

    // The dialog is cleared before go runs. If go asks for another authorization, that new request
    // is not wiped out straight after.
    authorize?.let { (title, go) ->
        AuthorizeDialog(title, { authorize = null }) {
            authorize = null
            go()
        }
    }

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

    SheetFrame(c.name, "Back" to onBack) {
        Column(
            Modifier.padding(horizontal = 20.dp).padding(top = 8.dp, bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Only joined members count toward the header, the avatars and the paid bar. Invited,
            // left or removed people are left out.
            val joined = c.members.filter { it.status == "joined" }
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // The negative spacing overlaps the avatars. The 2dp canvas-coloured border keeps
                // each one visually separate.
                Row(horizontalArrangement = Arrangement.spacedBy((-8).dp)) {
                    // At most four avatars are drawn, but the count beside them covers every
                    // joined member.
                    joined.take(4).forEach { member ->
                        Box(Modifier.border(2.dp, V29.canvas, CircleShape)) { Avatar(member.name, 32) }
                    }
                }
                Text(Sw.t("%d people. One shared plan.", joined.size), style = V29.text(13, color = V29.muted))
            }
            V29Title("A little together.\nA bigger next step.")

            Column(Modifier.v29Card().padding(22.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Outside an active circle the raw status is shown with its first letter
                    // capitalised, e.g. "draft" becomes "Draft".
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
                // A recipient is shown only while the circle is active, even if the server still
                // sends one for another status.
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
                            c.nextDueAt?.let {
                                Text(Sw.t("due %s", shortDay(it)), style = V29.text(13, color = V29.muted))
                            }
                        }
                    }
                    // The bar has one segment per joined member. The first paid segments are
                    // filled by position and do not follow which member paid. For example, 5
                    // joined and 3 paid gives 3 dark segments then 2 light ones.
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

            error?.let { Banner(it, K.negative, K.negative.copy(alpha = 0.1f)) {} }

            Column(Modifier.v29Card().padding(20.dp)) {
                Actions(
                    c, busy, phone, { phone = it }, pickContact, notOnVelsaRel, { whatsApp(it) },
                    randomOrder, { randomOrder = it }, ::run, ::invite, { confirmCancel = true },
                    { title, go -> authorize = title to go },
                )
            }

            if (chatOn) OutlinePill("Group chat") { onChat(c) }

            Column(Modifier.v29Card().padding(horizontal = 22.dp, vertical = 18.dp)) {
                Members(c, busy) { id -> run("remove", JSONObject().put("memberId", id)) }
            }

            // Members without a payout round are left off the turn list. The rest are listed in
            // round order, and every row shows the same pot.
            val order = c.members.filter { it.payoutRound != null }.sortedBy { it.payoutRound }
            if (order.isNotEmpty()) {
                Column(Modifier.v29Card().padding(horizontal = 22.dp, vertical = 18.dp)) {
                    Text(
                        Sw.t("Everyone gets a turn."), Modifier.padding(bottom = 6.dp),
                        style = V29.text(18, FontWeight.SemiBold, letterSpacing = -0.72f)
                    )
                    order.forEachIndexed { i, member ->
                        if (i > 0) Hairline()
                        Row(
                            Modifier.padding(vertical = 14.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(14.dp)
                        ) {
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
                            Text(c.money(c.pot), style = V29.text(14, FontWeight.Medium))
                        }
                    }
                }
            }

            // The deposit card appears only when the circle holds a deposit.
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

@Composable
private fun Actions(
    circle: Circle,
    busy: Boolean,
    phone: String,
    onPhone: (String) -> Unit,
    onPick: () -> Unit,
    inviteCode: String?,
    onInvite: (String) -> Unit,
    randomOrder: Boolean,
    onRandomOrder: (Boolean) -> Unit,
    onRun: (String, JSONObject, Boolean) -> Unit,
    onLeave: () -> Unit,
    onCancel: () -> Unit,
    onAuthorize: (title: String, go: () -> Unit) -> Unit
) {
    val creator = circle.creator
    if (circle.canManage) {
        // The setup form shows only to managers of an auction-mode circle that is still a draft.
        // Other managers get EditCircle instead.
        if (circle.mode == "auction" && circle.status == "draft") {
            // Only joined members count toward the two-person minimum needed to start.
            val count = circle.members.count { it.status == "joined" }
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("The basics", style = MaterialTheme.typography.titleMedium)
                Box(
                    Modifier.fillMaxWidth()
                        .v29Card()
                        .clip(CircleShape)
                        .clickable(enabled = !busy) { onRandomOrder(!randomOrder) }
                        .padding(horizontal = 18.dp, vertical = 16.dp)
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        val dot = Modifier.size(22.dp).clip(CircleShape)
                            .background(if (randomOrder) V29.ink else Color.Transparent)
                            .border(2.dp, V29.ink, CircleShape)
                        Box(dot, contentAlignment = Alignment.Center) {
                            if (randomOrder) Icon(Ic.check, null, Modifier.size(13.dp), Color.White)
                        }
                        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                            Text("Random order", fontWeight = FontWeight.Medium)
                            Text(
                                "Shuffle who has the turn. Off, it follows the order you listed them in."
                            )
                        }
                    }
                }
                FieldBox(false) { Column {
                    Text("How often they pay", style = MaterialTheme.typography.labelSmall, color = V29.muted)
                    TextField(
                        value = circle.frequencyText,
                        onValueChange = { onRun("draft", JSONObject().put("frequency", it), true) },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true, shape = CircleShape, enabled = !busy,
                        colors = fieldColors(), textStyle = LocalTextStyle.current.copy(fontWeight = FontWeight.Medium)
                    )
                } }
                Text("They pay on times you both choose when you start, and the turn passes only once everyone has paid.",
                    style = MaterialTheme.typography.bodySmall, color = V29.muted)
                // The shuffle choice is sent with start. Before start it lives only in this
                // sheet's state.
                Button(
                    onClick = { onRun("start", JSONObject().put("randomOrder", randomOrder), true) },
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                    shape = CircleShape,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = V29.ink, contentColor = Color.White,
                        disabledContainerColor = V29.field, disabledContentColor = V29.muted
                    ),
                    enabled = !busy && count >= 2
                ) { Text(Sw.t("Start Mchezo · %d people", count), fontWeight = FontWeight.SemiBold) }
                if (count < 2) Text("Collect at least two friends before starting a circle.",
                    style = MaterialTheme.typography.bodySmall, color = V29.muted)
            }
        } else {
            EditCircle(circle, busy) { body -> onRun("draft", body, true) }
        }
    }

    Text(Sw.t("From the wallet"), style = MaterialTheme.typography.titleMedium)

    OutlinedTextField(
        value = phone, onValueChange = onPhone, modifier = Modifier.fillMaxWidth(),
        placeholder = { Text("07xxxxxxxx") }, singleLine = true, shape = CircleShape,
        leadingIcon = { Text("🔍", textAlign = TextAlign.Center) },
        trailingIcon = {
            IconButton(onClick = onPick, enabled = !busy) {
                Icon(Ic.contact, contentDescription = "Contacts")
            }
        },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone, imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(onSearch = { onAuthorize(" Invite", { onRun("invite", JSONObject().put("phone", phone), true) }) })
    )
    ShowToButton(
        text = Sw.t("Show invite code"),
        secondaryLabel = Sw.t("Invite from contacts"),
        secondaryAction = onPick,
        enabled = !busy,
        onClick = { onRun("showCode", JSONObject(), true) },
    )
    // A link can only be shared once the circle has an invite code, so this button stays hidden
    // until then.
    if (circle.inviteCode.isNotBlank()) ShareButton(
        label = "Invite via link",
        onClick = { onAuthorize("https://") { onRun("shareLink", JSONObject(), true) } }
    )
    // The payout destination is shown only when the circle has a creator.
    if (creator != null) BankAccount("Payouts send to", circle.payoutDestination, creator, null)

    Text(
        Sw.t("Share your invite code"),
        style = MaterialTheme.typography.titleMedium
    )
    // With no code yet, a hint is shown in place of the share button.
    if (circle.inviteCode.isBlank()) Text(
        "Click ‘Show invite code’ to get your unique code and enable ",
        style = MaterialTheme.typography.bodySmall,
        color = V29.muted
    )
    else ShareButton("told to withdraw.") {
        onAuthorize(" Circle") {
            onRun("shareCode", JSONObject(), true)
        }
    }

    // The paste-and-accept controls are offered only to managers.
    if (circle.canManage) Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        OutlinedTextField(
            value = inviteCode.orEmpty(), onValueChange = onInvite, modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("Paste invite code") }, singleLine = true, shape = WalletShape(),
            keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, imeAction = ImeAction.Go),
            keyboardActions = KeyboardActions(onGo = {
                onAuthorize(" Pool", { onRun("acceptCode", JSONObject().put("code", inviteCode), true) })
            }),

        )
        OutlinePill("Accept invite") {
            onAuthorize(" Circle", { onRun("acceptCode", JSONObject().put("code", inviteCode), true) })
        }
    }

    // Everyone except the organiser can leave. The organiser's way out is cancelling the whole
    // circle.
    if (circle.you.status != "organiser") OutlinePill(
        "Leave circle", color = Color.Red
    ) { onConfirm(" Circle", onLeave) }

    // Cancelling needs manage rights, is disabled while busy, and goes through a confirmation step
    // before the cancel dialog.
    if (circle.canManage) OutlinePill(
        Sw.t("Cancel circle"), color = Color.Red, enabled = !busy
    ) { onConfirm(" Mchezo", onCancel) }
}

@Composable
private fun Members(circle: Circle, busy: Boolean, onRemove: (String) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("People", style = MaterialTheme.typography.titleMedium)
        Column(Modifier.v29Card()) {
            circle.members.forEachIndexed { i, c ->
                if (i > 0) Hairline()
                Row(Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Avatar(c.name, 40)
                    Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                        Text(if (c.isYou) "You" else c.name, fontWeight = FontWeight.SemiBold)
                        Text(c.phoneHint, style = MaterialTheme.typography.bodySmall, color = V29.muted)
                    }
                    // Your own row always shows the tag, even when you could otherwise manage it.
                    if (c.isYou) Text(V29.small,
                        modifier = Modifier.clip(CircleShape).border(
                        1.dp, V29.border, CircleShape)
                        .background(V29.chip)
                        .padding(horizontal = 12.dp, vertical = 6.dp), color = Color.Red
                    ) else if (circle.canManage && !c.isCreator && c.status != "left" && circle.status == "draft") {
                        Text(Sw.t("Remove"), color = Color.Red,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.clickable(enabled = !circle.last && !busy) { onConfirm(" ${c.name}", onRemove) }
                            .padding(horizontal = 10.dp, vertical = 6.dp))
                    } else {
                        // Any status not listed here, including "joined", is labelled "Joined".
                        Text(when (c.status) {
                            "invited"  -> "Invited"
                            "removed"  -> "Removed"
                            "left"     -> "Left"
                            "declined" -> "Declined"
                            else       -> "Joined"
                        })
                    }
                }
            }
        }
    }
}

@Composable
private fun Discuss(
    phase: Load,
    draft: String,
    busy: Boolean,
    pending: Boolean,
    you: String?,
    onDraft: (String) -> Unit,
    onSend: () -> Unit,
    onRetry: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Talk it over first", style = MaterialTheme.typography.titleMedium)
        Column(Modifier.v29Card().padding(10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // A failed load shows the error and a retry button. Every other state that is not
            // loaded shows a spinner.
            if (phase is Load.Failed) Row(Modifier.fillMaxWidth().padding(6.dp),
                verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(phase.message ?: "Could not load the conversation.", color = Color.Red,
                    style = MaterialTheme.typography.bodySmall)
                TextButton(onClick = onRetry, enabled = !busy) {
                    if (busy) CircularProgressIndicator(modifier = Modifier.padding(end = 6.dp).size(15.dp), strokeWidth = 2.dp)
                    Text("Retry")
                }
            }
            else if (phase !is Load.Fine) Row(Modifier.fillMaxWidth().padding(12.dp),
                verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                Text(Sw.t("Loading conversation…"), color = V29.muted)
            }
            else {
                // An empty conversation shows a prompt instead of an empty list.
                if (phase.messages.isEmpty()) Text(Sw.t("Ask the group anything — who’s in, when it starts."),
                    style = MaterialTheme.typography.bodyMedium, color = V29.muted)
                else Column(verticalArrangement = Arrangement.spacedBy(8.dp)) { phase.messages.forEach { message ->
                    val mine = message.sender == you
                    // System messages are centred, your own go to the end, and others go to the
                    // start.
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = when {
                        message.system -> Arrangement.Center; mine -> Arrangement.End; else -> Arrangement.Start
                    }) { Text(message.body, modifier = Modifier.widthIn(max = Metrics.message)
                        .clip(if (message.system) CircleShape else RoundedCornerShape(16.dp, 16.dp,
                        if (mine) 4.dp else 16.dp, if (mine) 16.dp else 4.dp))
                        .background(if (message.system) V29.chip else if (mine) V29.ink else V29.field)
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                        color = if (mine) Color.White else Color.Unspecified, textAlign =
                        if (message.system) TextAlign.Center else TextAlign.Start,
                        style = if (message.system) MaterialTheme.typography.labelSmall else MaterialTheme.typography.bodyMedium) }
                } }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = draft, onValueChange = onDraft, modifier = Modifier.weight(1f),
                    placeholder = { Text(Sw.t("Say something…")) }, singleLine = true, shape = CircleShape,
                    enabled = phase is Load.Fine && pending, keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                    keyboardActions = KeyboardActions(onSend = { onSend() })
                )
                // Sending needs a loaded conversation, a draft that is not just whitespace, and no
                // send already pending.
                IconButton(onClick = onSend, enabled = phase is Load.Fine && draft.trim().isNotEmpty() && !pending) {
                    if (pending) CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                    Icon(Ic.send, contentDescription = "Send")
                }
            }
        }
        Text("Only members of the circle can see this, and you leave with it."
            + "Messages aren’t synchronised by the circle and may lag behind.",
            style = MaterialTheme.typography.bodySmall, color = V29.muted)
    }
}

@Composable
private fun Repayments(
    repayments: List<Repayment>,
    nextRepay: Instant,
    rate: Double,
    phase: Load,
) {
    // Nothing is drawn when there are no repayments and the next repayment time is not in the
    // future.
    if (repayments.isEmpty() && nextRepay <= Instant.now()) return
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (repayments.isNotEmpty()) Text("Your next repayments", style = MaterialTheme.typography.titleMedium)
        repayments.forEach { r ->
            Row(Modifier.fillMaxWidth().v29Card().padding(14.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Text("👑", modifier = Modifier.clip(CircleShape).background(Color(0xfffef3c7))
                    .padding(8.dp).size(15.dp))
                Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                    Text(Sw.t("Repay %s", v29Money(r.amount)), fontWeight = FontWeight.SemiBold)
                    Text("Mchezo ${v29Money(r.due)} been sent",
                        style = MaterialTheme.typography.bodySmall, color = V29.muted)
                }
                Text(r.status.name, style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.clip(CircleShape).background(V29.field)
                        .padding(horizontal = 10.dp, vertical = 6.dp))
            }
        }
        // Register appears only alongside a repayment list, not for a future date alone.
        if (repayments.isNotEmpty()) Register(nextRepay, rate, phase)
    }
}

/**
 * A response without a "messages" array gives an empty array, so callers never get null.
 */
suspend fun Api.groupMessages(id: String, limit: Int): JSONArray =
    call("/group/list/$id?limit=$limit").optJSONArray("messages") ?: JSONArray()

/**
 * A response without an "invoices" array gives an empty array, so callers never get null.
 */
suspend fun Api.groupInvoices(): JSONArray =
    call("/group/invoices").optJSONArray("invoices") ?: JSONArray()

/**
 * Returns false instead of throwing when the activity cannot be started, for example when no app
 * can handle the link.
 */
private fun Context.openWhatsApp(phone: String, text: String): Boolean {
    // Keeps only '+' and digits, e.g. "0712 345-678" becomes "0712345678".
    val recipient = phone
        .replace(Regex("[^+\\d]"), "")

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
