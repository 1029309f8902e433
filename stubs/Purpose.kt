// A stand-in for the wallet server's money with a purpose, friend loans and family allowances, for tests and
// the start command on this machine: api/v1/purpose (gifts that can only be spent at verified shops of their
// kind, until they expire, then what is left goes back), api/v1/shop-pay lookups of those shops, api/v1/loans
// (offers, accept, refuse, cancel, repay, forgive, close, ask to settle) and api/v1/family (a monthly
// allowance set aside from the giver's wallet and spent like a gift of kind "family"). Money moves between
// the stand-in's customers' wallets; time is the stand-in's clock (`now`).
package com.velsarel.wallet.stubs

import com.velsarel.wallet.stubs.WalletApiStub.Fail
import com.velsarel.wallet.stubs.WalletApiStub.User
import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset
import java.util.WeakHashMap

/** The gifts, shops, loans and allowances of one stand-in; tests reach it as `stub.purpose`. */
class PurposeStub {
    /** A shop gifts can be spent at: [kind] is school, pharmacy or grocer; [code] its 7-digit shop number. */
    class Shop(val code: String, val name: String, val kind: String, val verified: Boolean, val owner: User)

    class Gift(val id: String, val from: User, val to: User, val purpose: String, val total: Double, val currency: String,
               val note: String?, val expires: Instant) {
        var spent = 0.0
        var status = "active" // used, expired, returned
        val left get() = total - spent
    }

    class Loan(val id: String, val lender: User, val borrower: User, val amount: Double, val share: Int, val note: String?,
               val currency: String, val offerExpires: Instant) {
        var status = "offered" // active, repaid, forgiven, closed
        var repaid = 0.0
        var accepted: Instant? = null
        /** The borrower's incoming transactions already shared with the lender. */
        val shared = HashSet<String>()
        val left get() = if (status == "offered") amount else amount - repaid
    }

    class Plan(val id: String, val giver: User, val member: User, var amount: Double, val currency: String) {
        var gift: Gift? = null
        var renews: Instant = Instant.EPOCH
        var short = false
    }

    val shops = mutableListOf<Shop>()
    val gifts = mutableListOf<Gift>()
    val loans = mutableListOf<Loan>()
    val plans = mutableListOf<Plan>()
    /** Answers already given, by idempotency key. */
    val done = HashMap<String, Any?>()
}

private val purposes = WeakHashMap<WalletApiStub, PurposeStub>()
val WalletApiStub.purpose: PurposeStub get() = synchronized(purposes) { purposes.getOrPut(this) { PurposeStub() } }

/** Opens a shop owned by [ownerPhone] (a customer of the stand-in). */
fun WalletApiStub.addShop(code: String, name: String, kind: String, ownerPhone: String, verified: Boolean = true) = synchronized(lock) {
    purpose.shops += PurposeStub.Shop(code, name, kind, verified, user(ownerPhone)!!)
}

/** The kind of shop each purpose can be spent at; "family" goes to any verified shop. */
private val shopFor = mapOf("school" to "school", "medicine" to "pharmacy", "food" to "grocer")
/** Money coming back to its owner, not money received: no loan share is taken from it. */
private val ownMoney = setOf("loan_in", "loan_repayment", "purpose_returned")
private val titles = mapOf("school" to "School fees", "medicine" to "Medicine", "food" to "Food", "family" to "Family allowance")

internal fun WalletApiStub.purposeRoutes() {
    val s = purpose
    fun money(v: Double, cur: String) = "$cur ${"%,.0f".format(v)}"
    fun once(key: String?, make: () -> Any?): Any? = if (key == null) make() else s.done.getOrPut(key, make)
    fun other(r: WalletApiStub.Req): User {
        val u = users[intl(r.need("phone"))] ?: throw Fail(404, "There's no VelsaRel account with that number.")
        if (u === r.me) throw Fail(400, "That's your own number.")
        return u
    }
    fun amount(r: WalletApiStub.Req): Double = r.num("amount")?.takeIf { it > 0 } ?: throw Fail(400, "Enter an amount above zero.")
    fun giveBack(g: PurposeStub.Gift, status: String) {
        if (g.left > 0) post(g.from, "purpose_returned", g.left, g.currency, g.to.name)
        g.status = status
    }
    fun newMonth(p: PurposeStub.Plan, from: Instant) {
        p.renews = from.atOffset(ZoneOffset.UTC).plusMonths(1).toInstant()
        val line = p.giver.main
        p.short = line.balance - line.reserved < p.amount
        p.gift = if (p.short) null else {
            post(p.giver, "family_allowance", -p.amount, p.currency, p.member.name)
            PurposeStub.Gift(nextId("gft"), p.giver, p.member, "family", p.amount, p.currency, null, p.renews).also { s.gifts += it }
        }
    }
    fun repay(l: PurposeStub.Loan, amt: Double) {
        post(l.borrower, "loan_repayment", -amt, l.currency, l.lender.name)
        post(l.lender, "loan_repayment", amt, l.currency, l.borrower.name)
        l.repaid += amt
        if (l.left <= 0.000001) l.status = "repaid"
    }
    // What time and other payments have done since the last request: of each payment an active
    // borrower received, the loan's share goes back to the lender; gifts expire, offers lapse,
    // allowances renew.
    fun sweep() {
        val t = now()
        s.loans.filter { it.status == "active" }.forEach { l ->
            l.borrower.txns.filter { it.amount > 0 && it.id !in l.shared && !it.createdAt.isBefore(l.accepted) && it.lineType !in ownMoney }.forEach { tx ->
                l.shared += tx.id
                val line = l.borrower.main
                val cut = minOf(tx.amount * l.share / 100, l.left, line.balance - line.reserved)
                if (l.status == "active" && cut > 0) repay(l, cut)
            }
        }
        s.gifts.filter { it.status == "active" && it.purpose != "family" && t.isAfter(it.expires) }.forEach { giveBack(it, "expired") }
        s.loans.filter { it.status == "offered" && t.isAfter(it.offerExpires) }.forEach { it.status = "closed" }
        s.plans.filter { !t.isBefore(it.renews) }.forEach { p -> p.gift?.takeIf { it.status == "active" }?.let { giveBack(it, "expired") }; newMonth(p, t) }
    }

    // ── Gifts ──

    route("GET", "api/v1/purpose") {
        sweep()
        mapOf("gifts" to s.gifts.filter { (it.from === me && it.purpose != "family") || it.to === me }.reversed().map { g ->
            val sent = g.from === me
            mapOf("id" to g.id, "purpose" to g.purpose, "sent" to sent, "otherName" to (if (sent) g.to else g.from).name,
                "note" to g.note, "total" to g.total, "spent" to g.spent, "left" to g.left, "currency" to g.currency,
                "status" to g.status, "expiresAt" to iso(g.expires))
        })
    }
    route("POST", "api/v1/purpose") {
        once(str("idempotencyKey")) {
            val to = other(this)
            val purpose = need("purpose").takeIf { it in shopFor } ?: throw Fail(400, "Choose what the money is for.")
            val days = num("days")?.toLong()?.takeIf { it in listOf(30L, 60L, 90L) } ?: throw Fail(400, "Choose 30, 60 or 90 days.")
            val amt = amount(this)
            post(me, "purpose_sent", -amt, me.currency, to.name)
            s.gifts += PurposeStub.Gift(nextId("gft"), me, to, purpose, amt, me.currency, str("note"), now().plus(Duration.ofDays(days)))
            notice(to, "purpose_gift", "Money with a purpose", "${me.name} sent you ${money(amt, me.currency)} for ${titles[purpose]}.")
            mapOf("recipientName" to to.name)
        }
    }
    route("GET", "api/v1/shop-pay") {
        val shop = s.shops.firstOrNull { it.code == need("code").trim() } ?: throw Fail(404, "No shop has that number. Check it and try again.")
        mapOf("name" to shop.name, "verified" to shop.verified, "currency" to shop.owner.currency)
    }
    route("POST", "api/v1/purpose/{id}/pay") {
        sweep()
        once(str("idempotencyKey")) {
            val g = s.gifts.firstOrNull { it.id == params["id"] && it.to === me } ?: throw Fail(404, "That money isn't yours to spend.")
            if (g.status != "active") throw Fail(409, "This money can't be spent any more.")
            val shop = s.shops.firstOrNull { it.code == need("code") } ?: throw Fail(404, "No shop has that number. Check it and try again.")
            if (!shop.verified) throw Fail(403, "This shop isn't verified, so this money can't be spent here.")
            if (g.purpose != "family" && shop.kind != shopFor[g.purpose]) throw Fail(403, "${titles[g.purpose]} money can't be spent at ${shop.name}.")
            val amt = amount(this)
            if (amt > g.left + 0.000001) throw Fail(409, "Only ${money(g.left, g.currency)} is left.")
            g.spent += amt
            if (g.left <= 0.000001) g.status = "used"
            post(shop.owner, "purpose_payment", amt, g.currency, me.name)
            mapOf("amount" to amt, "shopName" to shop.name, "left" to g.left)
        }
    }
    route("POST", "api/v1/purpose/{id}/cancel") {
        sweep()
        val g = s.gifts.firstOrNull { it.id == params["id"] && (it.from === me || it.to === me) } ?: throw Fail(404, "Not found.")
        if (g.from !== me || g.purpose == "family") throw Fail(403, "Only the sender can take this money back.")
        if (g.status != "active") throw Fail(409, "There's nothing left to take back.")
        giveBack(g, "returned")
        Unit
    }

    // ── Friend loans ──

    route("GET", "api/v1/loans") {
        sweep()
        mapOf("loans" to s.loans.filter { it.lender === me || it.borrower === me }.reversed().map { l ->
            val lent = l.lender === me
            mapOf("id" to l.id, "lent" to lent, "otherName" to (if (lent) l.borrower else l.lender).name, "note" to l.note,
                "amount" to l.amount, "share" to l.share, "repaid" to l.repaid, "left" to l.left, "currency" to l.currency,
                "status" to l.status, "offerExpiresAt" to iso(l.offerExpires))
        })
    }
    route("POST", "api/v1/loans") {
        once(str("idempotencyKey")) {
            val to = other(this)
            val share = num("share")?.toInt()?.takeIf { it in listOf(10, 20, 30) } ?: throw Fail(400, "Choose 10%, 20% or 30%.")
            val amt = amount(this)
            val line = me.main
            if (amt > line.balance - line.reserved) throw Fail(409, "Not enough balance. Available: ${money(line.balance - line.reserved, me.currency)}")
            s.loans += PurposeStub.Loan(nextId("lon"), me, to, amt, share, str("note"), me.currency, now().plus(Duration.ofDays(7)))
            notice(to, "loan_offer", "Friend loan", "${me.name} offers to lend you ${money(amt, me.currency)}.", tab = "pay")
            mapOf("friendName" to to.name)
        }
    }
    route("POST", "api/v1/loans/{id}/{action}") {
        sweep()
        val l = s.loans.firstOrNull { it.id == params["id"] && (it.lender === me || it.borrower === me) } ?: throw Fail(404, "Not found.")
        val lent = l.lender === me
        when (params["action"] to (l.status to lent)) {
            "accept" to ("offered" to false) -> {
                val line = l.lender.main
                if (l.amount > line.balance - line.reserved) throw Fail(409, "${l.lender.name} can't lend this right now.")
                post(l.lender, "loan_out", -l.amount, l.currency, l.borrower.name)
                post(l.borrower, "loan_in", l.amount, l.currency, l.lender.name)
                l.status = "active"
                l.accepted = now()
            }
            "refuse" to ("offered" to false), "cancel" to ("offered" to true) -> l.status = "closed"
            "pay" to ("active" to false) -> {
                val amt = amount(this)
                if (amt > l.left + 0.000001) throw Fail(400, "You owe only ${money(l.left, l.currency)}.")
                repay(l, amt)
            }
            "forgive" to ("active" to true) -> l.status = "forgiven"
            "close" to ("active" to true) -> l.status = "closed"
            "settle" to ("active" to true) ->
                notice(l.borrower, "loan_settle", "Friend loan", "${me.name} asks you to repay the ${money(l.left, l.currency)} left now.", tab = "pay")
            else -> throw Fail(409, "This loan can't do that now.")
        }
        Unit
    }

    // ── Family allowances ──

    route("GET", "api/v1/family") {
        sweep()
        mapOf("family" to s.plans.filter { it.giver === me || it.member === me }.map { p ->
            val giving = p.giver === me
            mapOf("id" to p.id, "giving" to giving, "otherName" to (if (giving) p.member else p.giver).name, "amount" to p.amount,
                "currency" to p.currency, "left" to (p.gift?.left ?: 0.0), "spent" to (p.gift?.spent ?: 0.0),
                "renewsAt" to iso(p.renews), "short" to p.short)
        })
    }
    route("POST", "api/v1/family") {
        val to = other(this)
        val amt = amount(this)
        val line = me.main
        if (amt > line.balance - line.reserved) throw Fail(409, "Not enough balance for the first month. Available: ${money(line.balance - line.reserved, me.currency)}")
        val p = PurposeStub.Plan(nextId("fam"), me, to, amt, me.currency).also { s.plans += it }
        newMonth(p, now())
        notice(to, "family_allowance", "Family allowance", "${me.name} gives you ${money(amt, me.currency)} a month.")
        mapOf("memberName" to to.name)
    }
    route("PATCH", "api/v1/family/{id}") {
        val p = s.plans.firstOrNull { it.id == params["id"] && it.giver === me } ?: throw Fail(404, "Not found.")
        p.amount = amount(this)
        Unit
    }
    route("DELETE", "api/v1/family/{id}") {
        val p = s.plans.firstOrNull { it.id == params["id"] && it.giver === me } ?: throw Fail(404, "Not found.")
        p.gift?.takeIf { it.status == "active" }?.let { giveBack(it, "returned") }
        s.plans -= p
        Unit
    }
}
