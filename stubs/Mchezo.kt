// A stand-in for the wallet server's Mchezo (rotating savings circles), for tests and the start command on
// this machine: api/v1/tontines/... — circles, invites, joining (a deposit of one round is held), the payout
// order, rounds (the pot goes out once everyone has paid, in turn), autopay, leaving, removing, cancelling
// with refunds, the group chat, chat reports, and red packets split into equal shares that members claim.
// Money moves between the stand-in's customers' wallets; time is the stand-in's clock (`now`).
package com.velsarel.wallet.stubs

import com.velsarel.wallet.stubs.WalletApiStub.Fail
import com.velsarel.wallet.stubs.WalletApiStub.User
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset
import java.util.WeakHashMap

/** The circles of one stand-in; tests reach it as `stub.mchezo`. */
class MchezoStub {
    class Member(val id: String, val user: User, var status: String) { // invited, joined, declined, left, removed, lapsed
        var payoutRound: Int? = null
        var paid = false
        var received = false
        var autopay = false
        var late = false
        var depositHeld = 0.0
        var depositUsed = false
    }

    class Packet(val id: String, val from: User, val key: String, val note: String?, val share: Double, val shares: Int, val at: Instant) {
        val claimers = mutableListOf<User>()
        var returned = false
    }

    class Msg(val seq: Int, val from: User, val text: String, val at: Instant, val packet: Packet? = null)

    class Circle(val id: String, val name: String, val amount: Double, val frequency: String, val currency: String, val owner: User) {
        var status = "forming"   // active, completed, cancelled
        var round = 0
        var due: Instant? = null
        val members = mutableListOf<Member>()
        val payouts = mutableListOf<Pair<Int, String>>()
        val chat = mutableListOf<Msg>()
        val joined get() = members.filter { it.status == "joined" }
    }

    val circles = mutableListOf<Circle>()
    /** Chat reports: (circle id, reporter's user id, reason). */
    val reports = mutableListOf<Triple<String, String, String>>()
    var seq = 0
}

private val mchezos = WeakHashMap<WalletApiStub, MchezoStub>()
val WalletApiStub.mchezo: MchezoStub get() = synchronized(mchezos) { mchezos.getOrPut(this) { MchezoStub() } }

/** Calls the stand-in over HTTP as [phone]'s app would (tests play the other members with it); the reply's JSON. */
fun WalletApiStub.mchezoAs(phone: String, method: String, path: String, body: Map<String, Any?>? = null): Any? {
    val c = URL(url + path).openConnection() as HttpURLConnection
    c.requestMethod = method
    c.setRequestProperty("Authorization", "Bearer " + tokenFor(phone))
    if (body != null) {
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.use { it.write(Json.write(body).toByteArray()) }
    }
    val text = (if (c.responseCode < 400) c.inputStream else c.errorStream).use { String(it.readBytes()) }
    if (c.responseCode >= 400) throw Fail(c.responseCode, text)
    return Json.parse(text)
}

internal fun WalletApiStub.mchezoRoutes() {
    val m = mchezo
    val day = Duration.ofDays(1)

    fun next(c: MchezoStub.Circle, from: Instant): Instant = when (c.frequency) {
        "weekly" -> from.plus(Duration.ofDays(7))
        "biweekly" -> from.plus(Duration.ofDays(14))
        else -> from.atOffset(ZoneOffset.UTC).plusMonths(1).toInstant()
    }
    fun hold(mb: MchezoStub.Member, c: MchezoStub.Circle) {
        val line = mb.user.main
        if (line.balance - line.reserved < c.amount) throw Fail(409, "Not enough balance for the deposit. Available: ${c.currency} ${"%,.2f".format(line.balance - line.reserved)}")
        line.reserved += c.amount; mb.depositHeld = c.amount
    }
    fun release(mb: MchezoStub.Member) { mb.user.main.reserved -= mb.depositHeld; mb.depositHeld = 0.0 }

    // Everyone has paid: the pot goes to this round's member; then the next round, or the end.
    fun payOut(c: MchezoStub.Circle) {
        if (c.joined.any { !it.paid }) return
        val to = c.joined.first { it.payoutRound == c.round }
        post(to.user, "mchezo_payout", c.amount * c.joined.size, c.currency, c.name)
        to.received = true; to.autopay = true
        c.payouts += c.round to to.user.name
        if (c.round == c.joined.size) {
            c.status = "completed"; c.due = null
            c.joined.forEach(::release)
        } else {
            c.round++; c.due = next(c, c.due!!)
            c.joined.forEach { it.paid = false; it.late = false }
        }
    }
    fun pay(c: MchezoStub.Circle, mb: MchezoStub.Member) {
        post(mb.user, "mchezo_contribution", -c.amount, c.currency, c.name)
        mb.paid = true
        payOut(c)
    }
    // The clock's part: autopay a day before the due date; after it, a held deposit covers the round,
    // otherwise the member is late. Red packets give back what nobody claimed within 24 hours.
    fun settle(c: MchezoStub.Circle) {
        c.chat.mapNotNull { it.packet }.filter { !it.returned && now() >= it.at.plus(day) }.forEach { p ->
            p.returned = true
            val rest = p.share * (p.shares - p.claimers.size)
            if (rest > 0) post(p.from, "red_packet_refund", rest, c.currency, c.name)
        }
        if (c.status != "active") return
        val due = c.due ?: return
        if (now() >= due.minus(day)) c.joined.filter { it.autopay && !it.paid }.forEach { runCatching { pay(c, it) } }
        val round = c.round
        if (c.status == "active" && c.due?.let { now() > it } == true) c.joined.filter { !it.paid }.forEach { mb ->
            if (c.round != round) return@forEach
            if (mb.depositHeld > 0) { release(mb); mb.depositUsed = true; pay(c, mb) } else mb.late = true
        }
    }

    fun json(c: MchezoStub.Circle, u: User): Map<String, Any?> {
        val you = c.members.firstOrNull { it.user === u }
        val pay = c.joined
        return mapOf(
            "id" to c.id, "name" to c.name, "status" to c.status, "amount" to c.amount, "currency" to c.currency,
            "frequency" to c.frequency, "round" to c.round, "rounds" to pay.size, "pot" to c.amount * pay.size,
            "nextDueAt" to c.due?.let(::iso), "deposit" to c.amount,
            "recipient" to (if (c.status == "active") pay.firstOrNull { it.payoutRound == c.round }?.user?.name else null),
            "you" to mapOf(
                "isOwner" to (c.owner === u), "status" to (you?.status ?: "none"), "autopay" to (you?.autopay == true),
                "paidThisRound" to (you?.paid == true), "received" to (you?.received == true), "payoutRound" to you?.payoutRound,
                "autopayLocked" to (you?.received == true), "depositUsed" to (you?.depositUsed == true),
                "inDebt" to (c.status == "active" && you?.late == true),
            ),
            "members" to c.members.filter { it.status == "invited" || it.status == "joined" }.map {
                mapOf(
                    "name" to it.user.name, "phoneHint" to "•••• " + it.user.phone.takeLast(3), "status" to it.status,
                    "isOwner" to (it.user === c.owner), "isYou" to (it.user === u), "payoutRound" to it.payoutRound,
                    "paidThisRound" to it.paid, "received" to it.received, "memberId" to it.id, "late" to it.late,
                    "currency" to it.user.currency, "country" to (if (it.user.phone.startsWith("255")) "TZ" else null),
                )
            },
            "payouts" to c.payouts.map { (r, to) -> mapOf("round" to r, "to" to to) },
        )
    }

    fun WalletApiStub.Req.circle(): MchezoStub.Circle {
        val c = m.circles.firstOrNull { it.id == params["id"] && it.members.any { mb -> mb.user === me && mb.status != "declined" } }
            ?: throw Fail(404, "That group isn't there any more.")
        return c.also(::settle)
    }
    fun WalletApiStub.Req.member(c: MchezoStub.Circle, status: String = "joined") =
        c.members.firstOrNull { it.user === me && it.status == status } ?: throw Fail(403, "Only members of the group can do that.")
    fun WalletApiStub.Req.owner(c: MchezoStub.Circle) { if (c.owner !== me) throw Fail(403, "Only the organiser can do that.") }

    route("GET", "api/v1/tontines") {
        mapOf("circles" to m.circles.filter { c -> c.members.any { it.user === me && (it.status == "invited" || it.status == "joined") } }
            .onEach(::settle).asReversed().map { json(it, me) })
    }
    route("POST", "api/v1/tontines") {
        val name = need("name").trim()
        val amount = num("amount") ?: 0.0
        val freq = need("frequency")
        if (name.isEmpty() || name.length > 60) throw Fail(400, "Give the group a name.")
        if (amount <= 0) throw Fail(400, "Enter what each member pays per round.")
        if (freq !in listOf("weekly", "biweekly", "monthly")) throw Fail(400, "Choose how often members pay.")
        val c = MchezoStub.Circle(nextId("ton"), name, amount, freq, me.currency, me)
        c.members += MchezoStub.Member(nextId("mem"), me, "joined")
        m.circles += c
        mapOf("circle" to json(c, me))
    }

    route("POST", "api/v1/tontines/{id}/{action}") {
        val c = circle()
        when (params["action"]) {
            "invite" -> {
                owner(c)
                if (c.status != "forming") throw Fail(409, "The member list is locked once the group starts.")
                val u = users[intl(need("phone"))] ?: throw Fail(404, "That number isn't on VelsaRel yet.")
                if (c.members.any { it.user === u && (it.status == "invited" || it.status == "joined") }) throw Fail(409, "${u.name} is already in this group.")
                c.members.removeAll { it.user === u }
                c.members += MchezoStub.Member(nextId("mem"), u, "invited")
                notice(u, "mchezo_invite", "Mchezo invite", "${me.name} invited you to ${c.name}.", tab = "pay", ref = c.id)
            }
            "join", "decline" -> {
                val mb = member(c, "invited")
                if (c.status != "forming") throw Fail(409, "This group has already started.")
                if (params["action"] == "join") { hold(mb, c); mb.status = "joined" } else mb.status = "declined"
            }
            "leave" -> {
                val mb = member(c)
                if (c.owner === me) throw Fail(409, "The organiser cancels the group instead.")
                if (c.status != "forming") throw Fail(409, "You can't leave once the group has started.")
                release(mb); mb.status = "left"
            }
            "remove" -> {
                owner(c)
                if (c.status != "forming") throw Fail(409, "The member list is locked once the group starts.")
                val mb = c.members.firstOrNull { it.id == str("memberId") && it.user !== c.owner && (it.status == "invited" || it.status == "joined") }
                    ?: throw Fail(404, "That member isn't in this group.")
                release(mb); mb.status = "removed"
            }
            "start" -> {
                owner(c)
                if (c.status != "forming") throw Fail(409, "This group has already started.")
                if (c.joined.size < 2) throw Fail(409, "At least two members must join first.")
                val ownerMb = c.joined.first { it.user === c.owner }
                hold(ownerMb, c)
                c.members.filter { it.status == "invited" }.forEach { it.status = "lapsed" }
                val order = if (bool("shuffle")) c.joined.shuffled() else listOf(ownerMb) + (c.joined - ownerMb)
                order.forEachIndexed { i, mb -> mb.payoutRound = i + 1 }
                c.status = "active"; c.round = 1; c.due = next(c, now())
            }
            "pay" -> {
                val mb = member(c)
                if (c.status != "active") throw Fail(409, "This group isn't collecting payments.")
                if (mb.paid) throw Fail(409, "You've already paid round ${c.round}.")
                pay(c, mb); mb.late = false
            }
            "autopay" -> {
                val mb = member(c)
                if (mb.received) throw Fail(409, "Autopay stays on until the group ends, because you've received the pot.")
                mb.autopay = bool("on")
                settle(c)
            }
            "cancel" -> {
                owner(c)
                if (c.status == "active" && c.payouts.isNotEmpty() || c.status != "forming" && c.status != "active")
                    throw Fail(409, "This group can't be cancelled any more.")
                c.joined.filter { it.paid }.forEach { post(it.user, "mchezo_refund", c.amount, c.currency, c.name) }
                c.members.forEach(::release)
                c.status = "cancelled"; c.due = null
            }
            else -> throw Fail(404, "Not found.")
        }
        mapOf("circle" to json(c, me))
    }

    // The group chat: members only; `after` is the last seq the app holds.
    route("GET", "api/v1/tontines/{id}/chat") {
        val c = circle(); member(c)
        val after = query["after"]?.toIntOrNull() ?: 0
        mapOf("messages" to c.chat.filter { it.seq > after }.map { msg ->
            mapOf(
                "seq" to msg.seq, "mine" to (msg.from === me), "name" to msg.from.name, "text" to msg.text, "at" to iso(msg.at),
                "packet" to msg.packet?.let { p ->
                    mapOf(
                        "id" to p.id, "note" to p.note, "share" to p.share, "currency" to c.currency, "claimed" to p.claimers.size,
                        "shares" to p.shares, "claimers" to p.claimers.map { it.name },
                        "status" to when {
                            p.claimers.any { it === me } -> "claimed"
                            p.claimers.size == p.shares -> "all_claimed"
                            p.returned -> "expired"
                            else -> "open"
                        },
                    )
                },
            )
        })
    }
    route("POST", "api/v1/tontines/{id}/chat") {
        val c = circle(); member(c)
        val text = need("text").trim()
        if (text.isEmpty() || text.length > 1000) throw Fail(400, "Messages are 1 to 1000 characters.")
        val msg = MchezoStub.Msg(++m.seq, me, text, now())
        c.chat += msg
        mapOf("message" to mapOf("seq" to msg.seq, "mine" to true, "name" to me.name, "text" to text, "at" to iso(msg.at)))
    }
    route("POST", "api/v1/tontines/{id}/chat/report") {
        val c = circle(); member(c)
        val reason = str("reason").orEmpty().take(500)
        m.reports += Triple(c.id, me.id, reason)
        mapOf("ok" to true)
    }

    // Red packets: the total is split into equal shares (the remainder stays with the sender), one per member.
    route("POST", "api/v1/tontines/{id}/red-packets") {
        val c = circle(); member(c)
        val key = need("idempotencyKey")
        c.chat.firstOrNull { it.packet?.key == key && it.from === me }?.let { return@route mapOf("packet" to it.packet!!.id) }
        val amount = (num("amount") ?: 0.0).toLong()
        val shares = num("shares")?.toInt() ?: 0
        if (c.joined.size < 3) throw Fail(409, "Red packets need at least three members in the group.")
        if (amount < 500) throw Fail(400, "A red packet is at least ${c.currency} 500.")
        if (shares < 2 || shares > maxOf(2, c.joined.size - 1)) throw Fail(400, "Choose between 2 and ${maxOf(2, c.joined.size - 1)} shares.")
        val share = (amount / shares).toDouble()
        post(me, "red_packet_sent", -share * shares, c.currency, c.name)
        val p = MchezoStub.Packet(nextId("pkt"), me, key, str("note")?.take(80), share, shares, now())
        c.chat += MchezoStub.Msg(++m.seq, me, "", now(), p)
        mapOf("packet" to p.id)
    }
    route("POST", "api/v1/tontines/{id}/red-packets/{packet}/claim") {
        val c = circle(); member(c)
        val p = c.chat.firstNotNullOfOrNull { it.packet?.takeIf { x -> x.id == params["packet"] } } ?: throw Fail(404, "That red packet isn't there.")
        when {
            p.from === me -> throw Fail(409, "You sent this red packet.")
            p.claimers.any { it === me } -> throw Fail(409, "You've already claimed a share.")
            p.returned -> throw Fail(409, "This red packet has expired.")
            p.claimers.size == p.shares -> throw Fail(409, "All shares are claimed.")
        }
        p.claimers += me
        post(me, "red_packet_received", p.share, c.currency, c.name)
        mapOf("amount" to p.share)
    }
}
