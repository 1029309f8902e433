// A stand-in for the VelsaRel wallet's server, for tests and the start command on this machine: moving money —
// top-ups from mobile money (collections, polled from pending to applied), from mobile wallets abroad and by
// card (a hosted card page), cross-border quotes, withdrawals and sends abroad (payouts), transfers between
// its customers (from the USD account too), the TZS↔USD conversion (quotes go stale when the rate moves: 409)
// and opening the USD account. Balances move on the stand-in's accounts, with the fee percentages the balance
// reports and the app's own limits (Pesa.limitProblem). The outside parties are played plainly: a mobile-money
// prompt is approved by the time the app checks on it a second time, a payout lands when first checked on, and
// the card page (GET/POST on its URL, no sign-in) completes the payment when asked: POST with pay=false declines.
package com.velsarel.wallet.stubs

import com.velsarel.wallet.stubs.WalletApiStub.Fail
import com.velsarel.wallet.stubs.WalletApiStub.Txn
import com.velsarel.wallet.stubs.WalletApiStub.User
import java.time.ZoneOffset
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.roundToLong

/** Money state in one stand-in; tests reach it as `stub.money`. */
class MoneyStub {
    /** Wallet units (TZS) one unit of each currency buys, before any margin; tests may move them. */
    val tzsPer = ConcurrentHashMap(mapOf(
        "TZS" to 1.0, "USD" to 2600.0, "EUR" to 2850.0, "GBP" to 3300.0, "KES" to 20.0, "UGX" to 0.7,
        "RWF" to 2.0, "GHS" to 170.0, "ZMW" to 100.0, "XAF" to 4.3, "XOF" to 4.3, "EGP" to 53.0,
    ))

    /** A collection: money coming in. [credit] lands on the [currency] line when it is applied. */
    class Collection(
        val ref: String, val user: User, val card: Boolean, val currency: String, val amount: Double, val fee: Double,
        val lineType: String, val counterparty: String, var status: String = "PENDING", var checks: Int = 0,
    )

    val collections = HashMap<String, Collection>()
    internal val payouts = HashMap<String, Txn>()
    internal val done = HashMap<String, Any?>() // idempotency key -> reply
}

private val moneys = WeakHashMap<WalletApiStub, MoneyStub>()
val WalletApiStub.money: MoneyStub get() = synchronized(moneys) { moneys.getOrPut(this) { MoneyStub() } }

private const val CONVERSION = 0.025 // across borders, included in the rate
private const val CARD_FEE = 0.035
private const val USD_MARGIN_PERCENT = 1.5
private const val PER_TRANSACTION = 5_000_000.0
private const val DAILY = 10_000_000.0
private val RAILS = mapOf(
    "mpesa" to "M-Pesa", "mixx" to "Mixx by Yas", "airtel" to "Airtel Money", "halopesa" to "HaloPesa", "mtn" to "MTN MoMo",
    "orange" to "Orange Money", "moov" to "Moov Money", "wave" to "Wave", "vodafone" to "Vodafone Cash", "etisalat" to "e& money",
)

private fun cents(v: Double) = Math.round(v * 100) / 100.0
private fun local(intl: String) = if (intl.startsWith("255") && intl.length == 12) "0" + intl.drop(3) else "+$intl"
private fun shown(intl: String) = local(intl).let { if (it.length == 10) "${it.take(4)} ${it.substring(4, 7)} ${it.takeLast(3)}" else it }

internal fun WalletApiStub.moneyRoutes() {
    val m = money
    fun rate(from: String, to: String) =
        (m.tzsPer[from.uppercase()] ?: throw Fail(400, "We don't exchange $from.")) / (m.tzsPer[to.uppercase()] ?: throw Fail(400, "We don't exchange $to."))
    fun rail(method: String?) = RAILS[method] ?: throw Fail(400, "Choose a mobile-money network.")
    fun corridor(currency: String, topUp: Boolean) = corridors.firstOrNull { it.currency == currency.uppercase() && (if (topUp) it.topUp else it.send) }
        ?: throw Fail(409, if (topUp) "Top-ups from $currency wallets aren't open." else "Sending to $currency isn't open yet.")
    fun WalletApiStub.Req.amount(): Double = num("amount")?.takeIf { it > 0 } ?: throw Fail(400, "Enter an amount.")
    fun WalletApiStub.Req.phone(): String = intl(need("phone")).takeIf { it.length >= 9 } ?: throw Fail(400, "Enter the full mobile number.")
    fun abroad(amount: Double, from: String, to: String) = floor(amount * rate(from, to) * (1 - CONVERSION) * 100) / 100
    // The app's own limits (Pesa.limitProblem), for money leaving the main line.
    fun limits(u: User, amount: Double) {
        val today = now().atOffset(ZoneOffset.UTC).toLocalDate()
        val sent = u.txns.filter { it.amount < 0 && it.currency == u.currency && it.createdAt.atOffset(ZoneOffset.UTC).toLocalDate() == today }.sumOf { -it.amount }
        if (amount > PER_TRANSACTION) throw Fail(409, "Max ${u.currency} ${"%,.0f".format(PER_TRANSACTION)} per transaction.")
        if (amount + sent > DAILY) throw Fail(409, "Daily limit reached. You can send ${u.currency} ${"%,.0f".format(maxOf(0.0, DAILY - sent))} more today.")
    }
    fun apply(c: MoneyStub.Collection) {
        c.status = "APPLIED"
        post(c.user, c.lineType, c.amount, c.currency, c.counterparty, c.fee)
    }

    // The live USD rate's host (BuildConfig.RATES_API): TZS per US dollar, from the stand-in's own table.
    route("GET", "api/rates", auth = false) { mapOf("rates" to mapOf("TZS" to m.tzsPer["USD"])) }

    // ── Money in: mobile money (here or abroad) and cards ──
    route("POST", "api/v1/collections") {
        val u = me
        val ref = nextId("col")
        val c = if (str("method") == "card") {
            val amount = amount()
            val charge = str("chargeCurrency")?.uppercase() ?: "USD"
            if (amount < 1 || amount > 2000 || cents(amount) != amount) throw Fail(400, "Card top-ups are 1 to 2,000 with at most 2 decimals.")
            if (str("into") == "USD") {
                if (charge != "USD" || "USD" !in u.lines) throw Fail(409, "Open a USD account first.")
                MoneyStub.Collection(ref, u, true, "USD", amount - Math.round(amount * CARD_FEE * 100) / 100.0, 0.0, "card_deposit", "Card · USD ${"%.2f".format(amount)}")
            } else {
                // As the app works it out: the amount at the card rate of api/v1/fx, floored.
                MoneyStub.Collection(ref, u, true, u.currency, floor(amount * (rate(charge, u.currency) * (1 - CARD_FEE))), 0.0, "card_deposit", "Card · $charge ${"%.2f".format(amount)}")
            }
        } else {
            val amount = amount().roundToLong().toDouble()
            val phone = phone()
            val network = rail(str("method"))
            val from = str("fromCurrency")?.uppercase()
            if (from == null || from == u.currency) {
                val fee = (amount * topUpPercent).roundToLong() / 100.0
                MoneyStub.Collection(ref, u, false, u.currency, amount, fee, "mobile_money_deposit", "$network · ${shown(phone)}")
            } else {
                corridor(from, topUp = true)
                MoneyStub.Collection(ref, u, false, u.currency, abroad(amount, from, u.currency), 0.0, "mobile_money_deposit", "$network · +$phone")
            }
        }
        m.collections[ref] = c
        if (c.card) mapOf("reference" to ref, "redirectUrl" to "${url}pay/card/$ref", "quote" to mapOf("receive" to c.amount))
        else mapOf("reference" to ref, "otpRequired" to false)
    }
    route("GET", "api/v1/collections") {
        val c = m.collections[need("ref")]?.takeIf { it.user == me } ?: throw Fail(404, "No such payment.")
        // The customer approves the prompt on their phone while the app waits.
        if (c.status == "PENDING" && !c.card && ++c.checks >= 2) apply(c)
        mapOf("status" to c.status, "reason" to if (c.status == "VOID") "It was declined." else null)
    }
    // The card processor's hosted page: it shows the payment, and completes (or declines) it when asked.
    fun page(ref: String) = m.collections[ref]?.takeIf { it.card } ?: throw Fail(404, "No such payment.")
    route("GET", "pay/card/{ref}", auth = false) { page(params.getValue("ref")).let { mapOf("reference" to it.ref, "status" to it.status, "counterparty" to it.counterparty) } }
    route("POST", "pay/card/{ref}", auth = false) {
        val c = page(params.getValue("ref"))
        if (c.status == "PENDING") { if (str("pay") == "false") c.status = "VOID" else apply(c) }
        mapOf("status" to c.status)
    }
    route("GET", "api/v1/fx") {
        mapOf("topupPer" to listOf("USD", "EUR", "GBP").associateWith { rate(it, me.currency) * (1 - CARD_FEE) })
    }

    // A send from the USD account (currency=USD): free like every transfer, at most 2,000 dollars.
    fun WalletApiStub.Req.usdSend(): Map<String, Any?> {
        val amount = amount()
        if (cents(amount) != amount || amount > 2000) throw Fail(400, "Send 0.01 to 2,000 dollars, with at most 2 decimals.")
        if ("USD" !in me.lines) throw Fail(409, "Open a USD account first.")
        return mapOf("amount" to amount, "fee" to 0.0, "total" to amount, "received" to amount)
    }
    // ── Quotes across borders: kind=topup for money coming in from a wallet abroad ──
    route("GET", "api/v1/transfers") {
        if (str("currency") == "USD") return@route usdSend()
        val amount = amount()
        val from = need("from").uppercase()
        val to = need("to").uppercase()
        val topUp = str("kind") == "topup"
        corridor(if (topUp) from else to, topUp)
        str("method")?.let(::rail)
        mapOf("amount" to amount, "currency" to from, "toCurrency" to to, "rate" to rate(from, to) * (1 - CONVERSION), "received" to abroad(amount, from, to), "fee" to 0.0)
    }

    // ── Money out: to mobile money here (results[]) or abroad (toCurrency, received) ──
    route("POST", "api/v1/payouts") {
        val u = me
        val amount = amount().roundToLong().toDouble()
        val phone = phone()
        val network = rail(str("method"))
        val to = str("toCurrency")?.uppercase()
        val ref = nextId("pay")
        if (to != null) {
            corridor(to, topUp = false)
            limits(u, amount)
            m.payouts[ref] = post(u, "remittance_out", -amount, u.currency, "$network · +$phone", status = "pending")
            return@route mapOf("reference" to ref)
        }
        try {
            limits(u, amount)
            val fee = ceil(amount * payoutPercent / 100)
            m.payouts[ref] = post(u, "mobile_money_payout", -amount, u.currency, "$network · ${shown(phone)}", fee, status = "pending")
            mapOf("results" to listOf(mapOf("ok" to true, "reference" to ref)))
        } catch (e: Fail) {
            mapOf("results" to listOf(mapOf("ok" to false, "error" to e.message)))
        }
    }
    route("GET", "api/v1/payouts") {
        val t = m.payouts[need("ref")]?.takeIf { it in me.txns } ?: throw Fail(404, "No such payout.")
        t.status = "completed"
        mapOf("status" to "APPLIED")
    }

    // ── Transfers between VelsaRel customers (free; cross-border ones carry what the recipient gets) ──
    route("POST", "api/v1/transfers") {
        val u = me
        val key = "${u.id}:${need("idempotencyKey")}"
        m.done[key]?.let { return@route it }
        val to = users[phone()] ?: throw Fail(404, "That number isn't on VelsaRel.")
        if (to == u) throw Fail(400, "You can't send money to yourself.")
        if (str("currency") == "USD") {
            val q = usdSend()
            val total = q["total"] as Double
            if ("USD" !in to.lines) throw Fail(409, "${to.name} has no USD account.")
            post(u, "internal_balance_transfer_outgoing", -total, "USD", to.name)
            post(to, "internal_balance_transfer_incoming", q["received"] as Double, "USD", u.name)
            return@route (q + mapOf("reference" to nextId("trf"), "recipientName" to to.name)).also { m.done[key] = it }
        }
        val amount = amount().roundToLong().toDouble()
        limits(u, amount)
        val received = if (to.currency == u.currency) amount else num("received") ?: abroad(amount, u.currency, to.currency)
        post(u, "internal_balance_transfer_outgoing", -amount, u.currency, to.name)
        post(to, "internal_balance_transfer_incoming", received, to.currency, u.name)
        mapOf("reference" to nextId("trf"), "amount" to amount, "fee" to 0.0, "total" to amount, "received" to received, "recipientName" to to.name)
            .also { m.done[key] = it }
    }

    // ── The USD account and TZS↔USD conversion ──
    route("POST", "api/v1/usd-account") {
        val u = me
        if (!usdAccounts) throw Fail(409, "USD accounts aren't available yet.")
        u.lines.getOrPut("USD") { WalletApiStub.Line("USD") }
        mapOf("currency" to "USD")
    }
    fun WalletApiStub.Req.quote(): Map<String, Any?> {
        if ("USD" !in me.lines) throw Fail(409, "Open a USD account first.")
        val from = need("from").uppercase().takeIf { it == "USD" || it == me.currency } ?: throw Fail(400, "Convert from ${me.currency} or USD.")
        val to = if (from == "USD") me.currency else "USD"
        val amount = amount()
        val fee = cents(amount * USD_MARGIN_PERCENT / 100)
        val usdRate = rate("USD", me.currency)
        val receive = floor((if (from == "USD") (amount - fee) * usdRate else (amount - fee) / usdRate) * 100) / 100
        return mapOf("from" to from, "to" to to, "amount" to amount, "fee" to fee, "marginPercent" to USD_MARGIN_PERCENT, "rate" to usdRate, "receive" to receive)
    }
    route("GET", "api/v1/usd-account/convert") { quote() }
    route("POST", "api/v1/usd-account/convert") {
        val u = me
        val key = "${u.id}:${need("idempotencyKey")}"
        m.done[key]?.let { return@route it }
        val q = quote()
        val receive = q["receive"] as Double
        if (receive + 1e-9 < (num("minReceive") ?: 0.0)) throw Fail(409, "The rate moved. Check the new amount and try again.")
        val from = q["from"] as String
        val to = q["to"] as String
        post(u, "currency_exchange", -(q["amount"] as Double), from, "To $to")
        post(u, "currency_exchange", receive, to, "From $from")
        (q + ("reference" to nextId("cvt"))).also { m.done[key] = it }
    }
}
