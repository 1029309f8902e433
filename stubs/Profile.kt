// A stand-in for the VelsaRel wallet's server, for tests and the start command on this machine: the
// customer's own side — sessions (sign out other phones, log out), closing the account, invites and
// referral rewards (claim a code, cash out the Earned Vault), finding contacts on VelsaRel, the
// proof-of-income statement and scam reports. Every answer is computed from the stand-in's customers,
// their transactions and identity checks.
package com.velsarel.wallet.stubs

import com.velsarel.wallet.stubs.WalletApiStub.Fail
import com.velsarel.wallet.stubs.WalletApiStub.User
import java.security.MessageDigest
import java.time.YearMonth
import java.time.ZoneOffset
import java.util.WeakHashMap

// Referral rules: a friend who adds CASH_THRESHOLD and passes the identity check earns CASH_BONUS.
private const val CASH_BONUS = 2_000L
private const val CASH_THRESHOLD = 10_000L
private const val CLAIM_DAYS = 7
private val DEPOSITS = setOf("mobile_money_deposit", "card_deposit")
// Money received from other people; top-ups, savings and exchanges are not income.
private val INCOME = setOf("internal_balance_transfer_incoming", "qr_collection", "qr_payment_received", "request_paid", "payment_gross")
private val SCAM_REASONS = setOf("fake_payment", "impersonation", "fake_seller", "threats", "other")

/** What each customer has cashed out of their Earned Vault. */
private val vaultPaid = WeakHashMap<User, Double>()

private fun funded(f: User) = f.txns.filter { it.amount > 0 && it.lineType in DEPOSITS && it.status == "completed" }.sumOf { it.amount } >= CASH_THRESHOLD

private fun stage(f: User) = when {
    funded(f) && f.kycStage == "approved" -> "qualified"
    funded(f) -> "added_funds"
    else -> "signed_up"
}

private fun WalletApiStub.friends(u: User) = users.values.filter { it.referredBy == u.id }

private fun WalletApiStub.vault(u: User) = friends(u).count { stage(it) == "qualified" } * CASH_BONUS - (vaultPaid[u] ?: 0.0)

/** What stops [u]'s account from being closed, in the app's words. */
private fun blockers(u: User): List<String> = u.lines.values.flatMap { l ->
    listOfNotNull(
        "Move out or spend the ${l.currency} ${"%,.2f".format(l.balance)} in your wallet.".takeIf { l.balance > 0.005 },
        "Wait for your payouts to finish.".takeIf { l.reserved > 0.005 },
    )
}

/** The contact-lookup hash of international digits, as ContactBook.hash makes it. */
private fun contactHash(intl: String) =
    MessageDigest.getInstance("SHA-256").digest("velsarel-contacts-v1:$intl".toByteArray()).joinToString("") { "%02x".format(it) }

internal fun WalletApiStub.profileRoutes() {
    // ── Sessions ──
    route("POST", "api/app/sessions/revoke") {
        val u = me
        tokens.values.removeIf { it == u.phone }
        mapOf("token" to tokenFor(u.phone))
    }
    route("POST", "api/app/sessions/logout") {
        me
        tokens.remove(headers["authorization"].orEmpty().removePrefix("Bearer ").trim())
        emptyMap<String, Any?>()
    }

    // ── Closing the account ──
    route("GET", "api/app/account/close") { mapOf("blockers" to blockers(me).map { mapOf("message" to it) }) }
    route("POST", "api/app/account/close") {
        val u = me
        if (str("confirm") != "DELETE") throw Fail(400, "Confirm with DELETE.")
        blockers(u).firstOrNull()?.let { throw Fail(409, it) }
        users.remove(u.phone)
        tokens.values.removeIf { it == u.phone }
        emptyMap<String, Any?>()
    }

    // ── Invites and referral rewards ──
    route("GET", "api/v1/referrals") {
        val u = me
        val friends = friends(u).map { it to stage(it) }
        val referrer = users.values.firstOrNull { it.id == u.referredBy }
        mapOf(
            "code" to u.code, "link" to "${url}i/${u.code}",
            "rules" to mapOf(
                "cashBonus" to CASH_BONUS, "cashThreshold" to CASH_THRESHOLD, "rideCredit" to 500, "rideCap" to 5,
                "claimDays" to CLAIM_DAYS,
            ),
            "earned" to mapOf("cash" to friends.count { it.second == "qualified" } * CASH_BONUS),
            "pending" to mapOf("cash" to friends.count { it.second == "added_funds" } * CASH_BONUS, "rideCredit" to 0),
            "friends" to friends.map { (f, s) -> mapOf("name" to f.name, "stage" to s, "role" to "rider", "cashPaid" to (s == "qualified")) },
            "referredBy" to referrer?.name,
            "canClaim" to (referrer == null),
            "vaultBalance" to vault(u),
            "welcome" to referrer?.let { mapOf("eligible" to true, "needsIdentityCheck" to (u.kycStage != "approved")) },
        )
    }
    route("POST", "api/v1/referrals/claim") {
        val u = me
        val code = need("code").trim().uppercase()
        val referrer = users.values.firstOrNull { it.code == code } ?: throw Fail(404, "That invite code isn't valid. Check it and try again.")
        if (referrer === u) throw Fail(400, "That's your own code. Ask a friend for theirs.")
        if (u.referredBy != null) throw Fail(409, "You've already joined with a friend's code.")
        u.referredBy = referrer.id
        mapOf("referrerName" to referrer.name)
    }
    route("POST", "api/v1/referrals/cash-out") {
        val u = me
        val amount = num("amount")?.takeIf { it >= 1 } ?: throw Fail(400, "Enter an amount.")
        val left = vault(u)
        if (amount > left + 0.000001) throw Fail(409, "Your Earned Vault has TZS ${"%,.0f".format(left)}.")
        when (str("destination") ?: "wallet") {
            "wallet" -> post(u, "referral_cash_out", amount, u.currency, "Earned Vault")
            "bank" -> need("number")
            "mobile" -> if (need("phone").count { it.isDigit() } < 9) throw Fail(400, "Enter the full mobile number.")
            else -> throw Fail(400, "Choose where the money goes.")
        }
        vaultPaid[u] = (vaultPaid[u] ?: 0.0) + amount
        mapOf("moved" to amount.toLong())
    }

    // ── Contacts on VelsaRel: only 4-character hash prefixes come in; candidate hashes go out ──
    route("POST", "api/v1/contacts/lookup") {
        me
        val prefixes = list("prefixes")?.map { it.toString() }?.toSet() ?: throw Fail(400, "Missing prefixes.")
        if (prefixes.size > 1000) throw Fail(400, "At most 1000 prefixes a request.")
        mapOf("candidates" to users.keys.map(::contactHash).filter { it.take(4) in prefixes })
    }

    // ── Proof of income: money received from others over the last 6 months ──
    route("GET", "api/v1/income-statement") {
        val u = me
        val thisMonth = YearMonth.from(now().atOffset(ZoneOffset.UTC))
        val months = (5 downTo 0).map { thisMonth.minusMonths(it.toLong()) }
        val received = u.txns.filter {
            it.amount > 0 && it.status == "completed" && it.lineType in INCOME && it.currency == u.currency &&
                YearMonth.from(it.createdAt.atOffset(ZoneOffset.UTC)) in months
        }
        val id = "inc_" + hex(6)
        mapOf(
            "id" to id, "currency" to u.currency,
            "months" to months.map { m -> listOf(m.toString(), received.filter { YearMonth.from(it.createdAt.atOffset(ZoneOffset.UTC)) == m }.sumOf { it.amount }) },
            "payers" to received.map { it.counterparty }.distinct().size,
            "payments" to received.size,
            "average" to received.sumOf { it.amount } / months.size,
            "url" to "${url}statements/$id",
        )
    }

    // ── Scam reports ──
    route("POST", "api/v1/scam") {
        me
        val phone = need("phone")
        if (phone.count { it.isDigit() } < 9) throw Fail(400, "Enter the full number.")
        if (need("reason") !in SCAM_REASONS) throw Fail(400, "Choose what happened.")
        reportedPhones += intl(phone)
        emptyMap<String, Any?>()
    }
}
