/*
 * Renders the action area of one circle's detail screen, choosing exactly one block by checking
 * the circle's status and the viewer's own membership, in order: invited to a forming circle,
 * organiser of a forming circle, any other member of a forming circle, active, completed, and a
 * fallback for everything else. The typed phone number, shuffle choice, busy flag and not-on-app
 * name are all held by the caller; this code only reads them and reports changes through the
 * callbacks. Every server-side step goes through act with an action name, a JSON body and a flag.
 * Join, start and pay are first handed to confirm together with a prompt.
 */
package com.velsarel.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.util.Locale
import org.json.JSONObject

// A circle collects the same amount from every member each round and pays
// the whole pot to one member per round, once. Group statuses (forming,
// active, completed, cancelled) and per-member statuses (invited, joined)
// decide which actions are shown.

@Composable
internal fun Actions(
    c: Circle,
    busy: Boolean,
    phone: String,
    onPhoneChange: (String) -> Unit,
    onPickContact: () -> Unit,
    notOnApp: String?,
    onWhatsApp: (String) -> Unit,
    shuffle: Boolean,
    onShuffleChange: (Boolean) -> Unit,
    act: (String, JSONObject, Boolean) -> Unit,
    onInvite: () -> Unit,
    onCancel: () -> Unit,
    confirm: (String, () -> Unit) -> Unit
) {
    // Every branch below is a child of this one column, so the 12dp gap applies between all the
    // controls of whichever branch is chosen.
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Shown when the member pays in a currency other than the circle's.
        val fxNote: @Composable () -> Unit = {
            val fx = c.you.fx
            if (fx != null) {
                // Called from the invited branch and the active branch, so both show the same
                // foreign-currency note whenever c.you.fx is set. The per-round amount and the pot
                // are both formatted in the member's own currency with c.approx.
                Banner(
                    Sw.t(
                        "You pay in %s: %s a round at today's rate, including VelsaRel's 2.5%% exchange margin. Your turn brings %s.",
                        fx.currency,
                        c.approx(fx.perRound, fx.currency),
                        c.approx(fx.pot, fx.currency)
                    ),
                    k.text,
                    k.background
                ) {
                    Icon(Ic.calendar, contentDescription = null, modifier = Modifier.size(18.dp), tint = k.text)
                }
            }
        }
        // The invited check comes before the organiser check, so if both were true the viewer
        // would get the join/decline block and not the organiser controls.
        if (c.status == "forming" && c.you.status == "invited") {
            T(
                Sw.t(
                    "You're invited to join. You'll pay %s %s from your wallet and receive the full pot once, in your turn.",
                    c.money(c.amount),
                    c.frequencyText.lowercase(Locale.ROOT)
                ),
                14
            )
            // Copied into a local so that the null check below lets the value be used as non-null
            // inside the block; the deposit line is left out entirely for circles without a
            // deposit.
            val deposit = c.deposit
            if (deposit != null) {
                T(
                    Sw.t(
                        "Joining holds %s from your wallet as a deposit. It covers a round if you ever miss one, and comes back when the group ends.",
                        c.money(deposit)
                    ),
                    12,
                    color = k.inkFaint
                )
            }
            fxNote()
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // This button is never disabled. Instead, a tap while busy is ignored inside the
                // click handler, and decline is sent straight away without a confirm prompt.
                OutlinePill("Decline", Modifier.weight(1f)) {
                    if (!busy) {
                        act("decline", JSONObject(), false)
                    }
                }
                // While busy, the button is disabled and its label changes. When not busy, a tap
                // only opens the confirm prompt, and the join action is sent from the lambda
                // passed to confirm.
                PrimaryPill(if (busy) "Joining…" else "Join group", !busy, Modifier.weight(1f)) {
                    confirm(Sw.t("Join this group and pay %s each round?", c.money(c.amount))) {
                        act("join", JSONObject(), true)
                    }
                }
            }
        } else if (c.status == "forming" && c.you.isOwner) {
            Text(
                text = Sw.t("Invite your people"),
                style = V29.text(18, FontWeight.SemiBold, letterSpacing = -0.72f)
            )
            // The bordered row holds the phone field and the contacts button side by side. The
            // field takes all the width left after the fixed 52dp contacts button.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 58.dp)
                    .clip(RoundedCornerShape(18.dp))
                    .border(1.dp, V29.disabled, RoundedCornerShape(18.dp))
            ) {
                InputBox(
                    phone,
                    onPhoneChange,
                    Sw.t("Mobile number"),
                    KeyboardType.Phone,
                    17,
                    18.dp,
                    58.dp,
                    modifier = Modifier.weight(1f),
                    background = Color.Transparent
                )
                Box(
                    contentAlignment = Alignment.Center,
                    modifier = Modifier
                        .size(52.dp)
                        .press(Sw.t("Pick from contacts"), onClick = onPickContact)
                ) {
                    Icon(
                        imageVector = Ic.users,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = V29.ink
                    )
                }
            }
            // Enabled only when not busy and the phone text has at least nine digit characters.
            // Spaces and signs are ignored, so "+255 712 345" has nine digits and enables the
            // button, while "0712 34 56" has eight and keeps it disabled.
            PrimaryPill(
                if (busy) "Inviting…" else "Invite",
                !busy && phone.count { it.isDigit() } >= 9,
                onClick = onInvite
            )
            // Shown only when the caller sets notOnApp. The same value is printed in the message
            // and passed to onWhatsApp.
            if (notOnApp != null) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(k.background)
                        .padding(14.dp)
                ) {
                    T(
                        Sw.t(
                            "%s isn't on VelsaRel yet. Invite them on WhatsApp; once they sign up, invite them here again.",
                            notOnApp
                        ),
                        13
                    )
                    PrimaryPill("Invite on WhatsApp") { onWhatsApp(notOnApp) }
                }
            }
            Hairline(Modifier.padding(vertical = 4.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = Sw.t("Shuffle the payout order"),
                    modifier = Modifier.weight(1f),
                    style = V29.text(15, FontWeight.SemiBold)
                )
                // The switch only reports the new value through onShuffleChange; it moves only
                // when the caller passes the updated shuffle value back in.
                Switch(
                    checked = shuffle,
                    onCheckedChange = onShuffleChange,
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = Color.White,
                        checkedTrackColor = V29.lime
                    )
                )
            }
            // The explanation below the switch follows the current shuffle value, so it changes as
            // soon as the caller updates it.
            Text(
                text = Sw.t(
                    if (shuffle) "Fair draw when you start: nobody picks their turn."
                    else "Payout order follows the order people joined, you first."
                ),
                style = V29.text(13, color = V29.muted)
            )
            // Starting needs at least two members who have joined.
            val canStart = !busy && c.members.count { it.status == "joined" } >= 2
            PrimaryPill(if (busy) "Starting…" else "Start group", canStart) {
                confirm(Sw.t("Start the group now?")) {
                    // The current shuffle choice is sent in the start request body as {"shuffle":
                    // true} or {"shuffle": false}.
                    act("start", JSONObject().put("shuffle", shuffle), true)
                }
            }
            // When the circle has a deposit, the amount is put into the notice. Otherwise the
            // plain text without a deposit is used.
            val startNote = c.deposit?.let {
                Sw.t(
                    "Starting locks the member list and holds your %s deposit. Invites nobody answered lapse.",
                    c.money(it)
                )
            } ?: "Starting locks the member list. Invites nobody answered lapse."
            T(startNote, 12, color = k.inkFaint)
            // Cancelling is left entirely to the caller's onCancel; no busy check or confirm
            // prompt is done here.
            DangerLink("Cancel group", onCancel)
        } else if (c.status == "forming") {
            // Reached by members of a forming circle who are neither still invited nor the
            // organiser.
            T("Waiting for the organiser to start the group.", 14)
            // Like decline, leaving is sent without a confirm prompt, and a tap while busy is
            // ignored.
            DangerLink("Leave group") {
                if (!busy) {
                    act("leave", JSONObject(), true)
                }
            }
        } else if (c.status == "active") {
            // The overdue warning names the current round number, c.round, as the unpaid one.
            if (c.you.inDebt) {
                Banner(
                    Sw.t(
                        "Your round %d payment is overdue. Sending and withdrawing are paused until it's paid. Add money and it pays your group first.",
                        c.round
                    ),
                    k.negative,
                    k.negative.copy(alpha = 0.1f)
                ) {
                    Icon(Ic.clock, contentDescription = null, modifier = Modifier.size(18.dp), tint = k.negative)
                }
            }
            fxNote()
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    modifier = Modifier.weight(1f)
                ) {
                    Text(
                        text = Sw.t("Your contribution"),
                        style = V29.text(15, color = V29.muted)
                    )
                    // Shows the converted per-round amount when the member pays in another
                    // currency, otherwise the circle's own amount. The pay button label below uses
                    // the same choice.
                    Text(
                        text = c.you.fx?.let { c.approx(it.perRound, it.currency) } ?: c.money(c.amount),
                        style = V29.text(22, FontWeight.SemiBold, letterSpacing = -0.6f)
                    )
                }
                // The status chip's background, icon, text and colours all follow
                // c.you.paidThisRound, so they change together.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                    modifier = Modifier
                        .clip(CircleShape)
                        .background(if (c.you.paidThisRound) V29.notice else V29.chip)
                        .padding(horizontal = 12.dp, vertical = 7.dp)
                ) {
                    Icon(
                        imageVector = if (c.you.paidThisRound) Ic.check else Ic.clock,
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                        tint = if (c.you.paidThisRound) V29.credit else V29.muted
                    )
                    Text(
                        text = Sw.t(if (c.you.paidThisRound) "Paid" else "To pay"),
                        style = V29.text(13, color = if (c.you.paidThisRound) V29.credit else V29.muted)
                    )
                }
            }
            // Once this round is paid, the pay button is replaced by a note, so the same round
            // cannot be paid twice from this screen.
            if (c.you.paidThisRound) {
                Text(
                    text = Sw.t(
                        "You've paid round %d. The pot goes out as soon as everyone has paid.",
                        c.round
                    ),
                    style = V29.text(14, color = V29.muted)
                )
            } else {
                val payLabel = if (busy) {
                    Sw.t("Paying…")
                } else {
                    Sw.t("Pay %s", c.you.fx?.let { c.approx(it.perRound, it.currency) } ?: c.money(c.amount))
                }
                // The button is disabled while busy. The pay action is only sent from inside the
                // lambda handed to confirm, with a prompt naming the current round.
                PrimaryPill(payLabel, !busy) {
                    confirm(Sw.t("Pay round %d now?", c.round)) {
                        act("pay", JSONObject(), true)
                    }
                }
            }
            Hairline(Modifier.padding(vertical = 4.dp))
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Icon(
                    imageVector = Ic.calendar,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = V29.ink
                )
                Column(
                    verticalArrangement = Arrangement.spacedBy(3.dp),
                    modifier = Modifier.weight(1f)
                ) {
                    Text(
                        text = Sw.t("Autopay"),
                        style = V29.text(15, FontWeight.SemiBold)
                    )
                    Text(
                        text = Sw.t(
                            if (c.you.autopayLocked) "On until the group ends, because you've received the pot."
                            else "Pays each round from your wallet a day before it's due."
                        ),
                        style = V29.text(13, color = V29.muted)
                    )
                }
                // The switch shows c.you.autopay, and a toggle sends {"on": newValue} without
                // changing anything locally, so the switch moves only when the caller supplies an
                // updated circle. It is disabled while busy or once autopay is locked.
                Switch(
                    checked = c.you.autopay,
                    onCheckedChange = { on -> act("autopay", JSONObject().put("on", on), false) },
                    enabled = !busy && !c.you.autopayLocked,
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = Color.White,
                        checkedTrackColor = V29.lime
                    )
                )
            }
            if (c.you.depositUsed) {
                T("Your deposit covered a missed round, so it won't come back at the end.", 12, color = k.inkFaint)
            }
            // Copied into a local for the null check. When it is null, no turn line is shown; when
            // it is set, the line shows either "received" or the round number of the viewer's
            // turn.
            val payoutRound = c.you.payoutRound
            if (payoutRound != null) {
                T(
                    if (c.you.received) Sw.t("You've received your pot.")
                    else Sw.t("Your turn to receive: round %d.", payoutRound),
                    14,
                    FontWeight.Medium
                )
            }
            // The organiser of an active circle can cancel only while c.payouts is still empty.
            if (c.you.isOwner && c.payouts.isEmpty()) {
                DangerLink("Cancel group", onCancel)
            }
        } else if (c.status == "completed") {
            // The completed banner uses the positive colour, with a 10% alpha copy of that colour
            // as its background.
            Banner(
                Sw.t("Circle complete: every member received the pot once."),
                k.positive,
                k.positive.copy(alpha = 0.1f)
            ) {
                Icon(Ic.check, contentDescription = null, modifier = Modifier.size(18.dp), tint = k.positive)
            }
        } else {
            Banner(Sw.t("This group was cancelled."), k.text, k.background) {
                Icon(Ic.users, contentDescription = null, modifier = Modifier.size(18.dp), tint = k.text)
            }
        }
    }
}
