/*
 * Loads the user's referral summary from `store.api.referrals()` and shows one of three things: a
 * spinner, an error with a retry, or the full invite screen. The fetch runs inside a
 * `LaunchedEffect` keyed on an integer counter, and retry, a successful code claim and a finished
 * cash-out each bump that counter to fetch again. While the cash-out flag is set and a summary
 * exists, `CashOutSheet` replaces the whole invite sheet. `CashOutSheet` collects a destination
 * and an amount, sends bank and mobile payouts through `AuthorizeDialog` first, calls
 * `store.api.payoutReferral`, then refreshes the store. `stageLabel` builds each friend's status
 * line from that friend's role and stage and the reward amounts in the same summary.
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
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
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * Every TZS amount in this file is formatted through this one helper, so a change here changes
 * every screen below at once.
 */
private fun tzs(v: Long): String = Pesa.grouped(v)

/** Invite sheet: share your code, see your rewards and friends, and cash out. */
@Composable
fun InviteSheet(store: Store, close: () -> Unit) {
    val context = LocalContext.current
    // Stays null until the first fetch succeeds; the layout below uses null to choose between the
    // spinner, the error and the full screen.
    var referrals by remember { mutableStateOf<Referrals?>(null) }
    var loadError by remember { mutableStateOf<String?>(null) }
    // Bumping this value changes the `LaunchedEffect` key, so Compose cancels any running fetch
    // and starts a new one. That is the only way the summary is reloaded.
    var reloadKey by remember { mutableIntStateOf(0) }
    var showCashOut by remember { mutableStateOf(false) }

    LaunchedEffect(reloadKey) {
        // `referrals` is not cleared here. On a reload the previous summary stays on screen until
        // the new one arrives, and `loadError` is visible only while no summary has loaded yet.
        loadError = null
        try {
            // Any exception from the API call is caught and turned into the fixed message below.
            // The exception's own text is not shown.
            referrals = store.api.referrals()
        } catch (e: Exception) {
            loadError = "Couldn't load your invites. Pull to try again."
        }
    }

    // Returning early replaces the whole invite sheet with the cash-out sheet instead of stacking
    // it on top. `vaultBalance` is a fractional number, so `toLong()` truncates it: a vault of
    // 2500.75 is offered as 2500.
    if (showCashOut && referrals != null) {
        CashOutSheet(
            store = store,
            balance = referrals!!.vaultBalance.toLong(),
            close = { showCashOut = false },
            onDone = {
                showCashOut = false
                reloadKey += 1
            },
        )
        return
    }

    SheetFrame("Invite friends", action = "Close" to close) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            // Copies the delegated state into a local value so the compiler can smart-cast it to
            // non-null for the rest of the column.
            val r = referrals
            if (r == null) {
                if (loadError != null) {
                    Row(
                        Modifier.fillMaxWidth().kitCard(radius = 14.dp).padding(14.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        Icon(Icons.Filled.Warning, null, tint = k.secondary)
                        T(loadError!!, 14)
                    }
                    // Retry only bumps `reloadKey`. The effect then clears the error, and the
                    // spinner shows until the next result.
                    T(
                        "Try again", 15, FontWeight.SemiBold,
                        modifier = Modifier
                            .heightIn(min = 44.dp)
                            .press { reloadKey += 1 }
                            .padding(12.dp),
                    )
                } else {
                    CircularProgressIndicator(
                        Modifier
                            .align(Alignment.CenterHorizontally)
                            .padding(vertical = 40.dp),
                        color = k.ink,
                    )
                }
                // Stops the column early so none of the sections below, which all read `r`, are
                // composed without data.
                return@Column
            }

            // Hero share card.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(20.dp))
                    .background(Palette.pink)
                    .padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Headline(Sw.t("Earn TZS %s for every friend", tzs(r.cashBonus)), 26, color = Color.Black)
                T(
                    "Invite riders and drivers. Riders get ${r.firstRidePercent}% off their first ride; drivers get TZS ${tzs(r.driverWelcomeBonus)} after their first trip.",
                    14, FontWeight.Medium, Color.Black.copy(alpha = 0.75f),
                )

                // Code row
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        T("YOUR CODE", 12, FontWeight.SemiBold, Color.Black.copy(alpha = 0.6f))
                        Text(
                            r.code, fontSize = 26.sp, fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.Monospace, color = Color.Black,
                        )
                    }
                    Box(
                        Modifier
                            .size(44.dp)
                            .clip(CircleShape)
                            .background(Color.White.copy(alpha = 0.6f))
                            .press(label = "Copy code") { copy(context, r.code) },
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(Icons.Filled.ContentCopy, null, Modifier.size(18.dp), Color.Black)
                    }
                }

                Box(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 50.dp)
                        .clip(CircleShape)
                        .background(Color.Black)
                        .press(label = "Share your invite link") {
                            // The shared text combines the discount percent, the discount cap, the
                            // code and the link from the loaded summary. Only the code is copied
                            // separately.
                            share(
                                context,
                                "Join me on VelsaRel: send money free to friends, pay shops and share rides. " +
                                    "Open my invite and get ${r.firstRidePercent}% off your first ride (up to " +
                                    "TZS ${tzs(r.firstRideMax)}). Code ${r.code}.\n${r.link}",
                            )
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Filled.Share, null, Modifier.size(18.dp), Color.White)
                        T("Share your invite link", 16, FontWeight.SemiBold, Color.White)
                    }
                }
            }
            // Both counts come straight from the summary and are converted to plain strings before
            // formatting.
            T(
                Sw.t(
                    "Your link was opened %s times. %s waiting to sign up.",
                    r.linkClicks.toString(), r.linkWaiting.toString(),
                ),
                13, color = k.secondary,
            )

            // Earned Vault
            Row(
                Modifier.fillMaxWidth().kitCard().padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    T("EARNED VAULT", 12, FontWeight.SemiBold, k.secondary)
                    Headline("TZS ${tzs(r.vaultBalance.toLong())}", 28)
                    T("All your referral cash. Cash out any amount, any time.", 12, color = k.secondary)
                }
                // The button is enabled only for a vault of at least 1.0, the smallest amount
                // `CashOutSheet` accepts. A vault of 0.5 shows a dimmed, disabled button.
                val enabled = r.vaultBalance >= 1.0
                Box(
                    Modifier
                        .heightIn(min = 44.dp)
                        .alpha(if (enabled) 1f else 0.4f)
                        .clip(CircleShape)
                        .border(1.5.dp, k.text, CircleShape)
                        .press(enabled = enabled, label = "Cash out") { showCashOut = true }
                        .padding(horizontal = 18.dp),
                    contentAlignment = Alignment.Center,
                ) { T("Cash out", 15, FontWeight.SemiBold) }
            }

            // Summary strip
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // Each pair becomes one equal-width tile. "Waiting" adds the pending cash and
                // pending ride amounts, for example 3000 + 500 shows TZS 3,500. Ride credit is
                // truncated to a whole number like the vault.
                listOf(
                    "Total earned" to r.earnedCash,
                    "Ride credit" to r.rideCreditBalance.toLong(),
                    "Waiting" to (r.pendingCash + r.pendingRide),
                ).forEach { (label, value) ->
                    Column(
                        Modifier.weight(1f).kitCard(radius = 14.dp).padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        T(label, 12, FontWeight.SemiBold, k.secondary)
                        T("TZS ${tzs(value)}", 15, FontWeight.Bold, maxLines = 1)
                    }
                }
            }
            // Uses the same sum as the "Waiting" tile, so the explanation appears only when that
            // tile shows a positive amount.
            if ((r.pendingCash + r.pendingRide) > 0) {
                T("Waiting rewards are paid once your friends pass the identity check.", 12, color = k.secondary)
            }

            // How it works
            Column(Modifier.fillMaxWidth().kitCard().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Headline("How it works", 20)
                // All four steps take their amounts, caps and day counts from the server summary,
                // so the copy follows whatever the backend returns.
                Step(1, "Your friend signs up with your code", "They add it when they create their account, or within ${r.claimDays} days.")
                Step(2, "They add TZS ${tzs(r.cashThreshold)} to their wallet", "You get TZS ${tzs(r.cashBonus)} in your Earned Vault.")
                Step(3, "They pay for rides with VelsaRel", "You get TZS ${tzs(r.rideCredit)} ride credit per ride, up to ${r.rideCap}. It pays your next fares.")
                // The driver step alone passes an accent colour; the other steps use the pink
                // default of `Step`.
                Step(4, "Or they drive with VelsaRel", "You get TZS ${tzs(r.driverTripReward)} per trip they drive, up to ${r.driverTripCap}, in your Earned Vault.", Palette.indigo)
            }

            // Friends
            Column(Modifier.fillMaxWidth().kitCard().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Headline("Your friends", 20)
                // An empty list shows this hint instead; the loop below then draws nothing.
                if (r.friends.isEmpty()) {
                    T("Nobody has used your code yet. Share it with someone who sends money home or travels between cities.", 14, color = k.secondary)
                }
                r.friends.forEach { f ->
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        Avatar(f.name, 38)
                        Column(verticalArrangement = Arrangement.Top) {
                            T(f.name, 15, FontWeight.SemiBold)
                            // The status line depends on both the friend and the summary, because
                            // the reward amounts come from the summary.
                            T(stageLabel(f, r), 12, color = k.secondary)
                        }
                    }
                }
            }

            // Who invited you, or a box to add an invite code
            if (r.referredBy != null) {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    T("You joined with ${r.referredBy}'s code.", 13, color = k.secondary)
                    // Compared with `false` on purpose, so a null value hides the line just like a
                    // paid bonus does.
                    if (r.driverWelcomePaid == false) {
                        T("Drive your first trip with VelsaRel and get TZS ${tzs(r.driverWelcomeBonus)} in your Earned Vault.", 13, color = k.secondary)
                    }
                    // Compared with `true`, so a null value is treated as not eligible and nothing
                    // is shown.
                    if (r.welcomeEligible == true) {
                        T(
                            if (r.welcomeNeedsCheck)
                                "Your ${r.firstRidePercent}% first-ride discount unlocks after your identity check."
                            else
                                "Your first ride is ${r.firstRidePercent}% off (up to TZS ${tzs(r.firstRideMax)}), applied when you pay.",
                            13, FontWeight.SemiBold,
                        )
                    }
                }
            } else if (r.canClaim) {
                // A successful claim bumps the reload key, so the refetched summary drives which
                // branch shows next.
                ClaimBox(store, onClaimed = { reloadKey += 1 })
            }
        }
    }
}

/**
 * Draws one numbered row: a small coloured circle with the step number beside a headline and a
 * detail line.
 */
@Composable
private fun Step(n: Int, headline: String, detail: String, accent: Color = Palette.pink) {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        Box(
            Modifier.size(28.dp).clip(CircleShape).background(accent),
            contentAlignment = Alignment.Center,
        ) { Text("$n", fontSize = 13.sp, fontWeight = FontWeight.Bold, color = Color.Black) }
        Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
            T(headline, 15, FontWeight.SemiBold)
            T(detail, 12, color = k.secondary)
        }
    }
}

/**
 * Builds a friend's label from role and stage. For role "driver" and stage "qualified" it returns
 * "Driver · you've earned TZS <driverTripReward> per trip they drive". An unknown role reads "New"
 * and uses the cash-bonus wording. An unknown stage ignores the role completely.
 */
private fun stageLabel(f: Referrals.Friend, r: Referrals): String {
    val role = when (f.role) { "driver" -> "Driver"; "rider" -> "Rider"; else -> "New" }
    val paid = when (f.role) { "driver" -> "TZS ${tzs(r.driverTripReward)} per trip they drive"; else -> "TZS ${tzs(r.cashBonus)} when they add TZS ${tzs(r.cashThreshold)}" }
    return when (f.stage) {
        "signed_up" -> "$role · signed up with your code"
        "added_funds" -> "$role · $paid, waiting to verify"
        "qualified" -> "$role · you've earned $paid"
        else -> "Joined your link, hasn't used your code yet"
    }
}

@Composable
private fun ClaimBox(store: Store, onClaimed: () -> Unit) {
    var code by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    Column(
        Modifier.fillMaxWidth().kitCard().padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Headline("Have an invite code?", 20)
        T("Add your friend's code within 7 days and your first ride gets a discount.", 14, color = k.secondary)
        // Every keystroke is upper-cased before it is stored, so the field always shows capitals.
        InputBox(code, { code = it.uppercase() }, "e.g. JOHN2048", contentDesc = "Invite code")
        // An exception with no message leaves `error` null, and then no error line is shown.
        error?.let { Text(it, color = K.negative, fontSize = 13.sp) }
        // The button stays disabled while a request is running or the field is blank, which
        // prevents double submits and empty claims.
        PrimaryPill(
            text = if (busy) "Adding..." else "Add code",
            onClick = {
                busy = true; error = null
                scope.launch {
                    try {
                        // Surrounding spaces are trimmed before sending. Case was already
                        // normalised on input.
                        store.api.claimReferral(code.trim())
                        // Runs only when the claim returns without throwing, so the parent
                        // refetches only after a successful claim.
                        onClaimed()
                    } catch (e: Exception) {
                        error = e.message
                    } finally {
                        // Runs on both success and failure, so the button always comes back.
                        busy = false
                    }
                }
            },
            enabled = !busy && code.isNotBlank(),
        )
    }
}

@Composable
private fun CashOutSheet(store: Store, balance: Long, close: () -> Unit, onDone: () -> Unit) {
    var destination by remember { mutableIntStateOf(0) } // 0 wallet, 1 bank, 2 mobile
    // Pre-fills 1000 only when the balance can cover it; otherwise the field starts empty.
    var amount by remember { mutableStateOf(if (balance >= 1000) "1000" else "") }
    var phone by remember { mutableStateOf("") }
    var bankNumber by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var authorizing by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Non-digit characters are dropped before parsing, so "1,500" becomes 1500. An empty or
    // unparseable field becomes 0, which keeps the button disabled.
    val amountValue = amount.filter { it.isDigit() }.toLongOrNull() ?: 0L
    // The minimum is 1000 once the balance reaches 1000, and 1 below that. A balance of 800 allows
    // 1 to 800; a balance of 5000 allows 1000 to 5000.
    val minimum = if (balance >= 1000) 1000L else 1L

    fun submit() {
        // Maps the segment index to the destination name the API expects. Any index other than 0
        // or 1 is treated as mobile.
        val destName = when (destination) { 0 -> "wallet"; 1 -> "bank"; else -> "mobile" }
        scope.launch {
            busy = true; error = null
            try {
                // A phone number is sent only for mobile payouts, after `Pesa.localNumber`
                // rewrites it, and a bank number only for bank payouts. Each is null for the other
                // destinations.
                store.api.payoutReferral(
                    amount = amountValue, destination = destName,
                    phone = if (destination == 2) Pesa.localNumber(phone) else null,
                    number = if (destination == 1) bankNumber else null,
                )
                // This is reached only when the payout call returns without throwing. The wallet
                // balance is reloaded, since a wallet cash-out adds to it.
                store.refresh()
                onDone()
            } catch (e: Exception) {
                // The exception message is shown as-is, and the sheet stays open so the user can
                // change the input and try again.
                error = e.message
            } finally {
                busy = false
            }
        }
    }

    SheetFrame("Cash out your Earned Vault", action = "Close" to close) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Row(
                Modifier.fillMaxWidth().kitCard(radius = 14.dp).padding(16.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                T("Earned Vault balance", 14, color = k.secondary)
                Headline("TZS ${tzs(balance)}", 18)
            }

            // The selected segment index is the destination itself, so the segment order must
            // match the wallet, bank, mobile mapping in `submit`.
            Segmented(listOf("Wallet", "Bank", "Mobile"), destination) { destination = it }

            when (destination) {
                0 -> Text(
                    "Moves your balance into your VelsaRel wallet, instantly and free, so you can pay for rides with VelsaRel.",
                    fontSize = 12.5.sp, color = k.secondary,
                )
                1 -> {
                    Text("Bank", fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = k.secondary)
                    InputBox(bankNumber, { bankNumber = it }, "Bank account number", KeyboardType.Number)
                    Text("Sent to your bank in 1–3 days. Free.", fontSize = 12.5.sp, color = k.secondary)
                }
                else -> {
                    Text("Phone number", fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = k.secondary)
                    InputBox(phone, { phone = it }, "0778 123 456", KeyboardType.Phone)
                    Text("Sent as mobile money, instantly. Free.", fontSize = 12.5.sp, color = k.secondary)
                }
            }

            Text("AMOUNT (TZS)", fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = k.secondary)
            InputBox(amount, { amount = it }, "1000", KeyboardType.Number, contentDesc = "Amount")

            Row(
                horizontalArrangement = Arrangement.End,
                modifier = Modifier.fillMaxWidth(),
            ) {
                // Fills the whole truncated balance as plain digits, which always passes the upper
                // bound check below.
                T("All of it", 13, FontWeight.SemiBold, modifier = Modifier.press(onClick = { amount = balance.toString() }))
            }

            error?.let { Text(it, color = K.negative, fontSize = 13.sp) }

            PrimaryPill(
                text = if (busy)
                    (if (destination == 0) "Moving to your wallet..." else "Verifying transfer...")
                else "Cash out TZS ${tzs(amountValue)}",
                enabled = !busy && amountValue >= minimum && amountValue <= balance,
                // Only bank and mobile payouts go through the PIN gate, and the payout request
                // starts only after it passes. Wallet moves skip it.
                onClick = { if (destination != 0) authorizing = true else submit() },
            )
            // Dismissing the dialog only clears the flag, and no request is made. On success the
            // flag is cleared first, then `submit` runs with the amount and destination current at
            // that moment.
            if (authorizing) AuthorizeDialog("Cash out TZS ${tzs(amountValue)}", { authorizing = false }) { authorizing = false; submit() }
        }
    }
}
