// A stand-in for the wallet server's savings, for tests and the start command on this machine: vaults
// (api/v1/vaults: money moved between the wallet and a vault, a locked vault opening on its date or once
// its goal is reached) and group-gift pots (api/v1/pots: friends chip in with a 2.5% fee on top, and the
// organiser closes the pot, paying the total to themselves or to another customer). Balances move on the
// stand-in's accounts; time is the stand-in's clock (`now`).
package com.velsarel.wallet.stubs

import com.velsarel.wallet.stubs.WalletApiStub.Fail
import com.velsarel.wallet.stubs.WalletApiStub.User
import java.time.Instant
import java.time.OffsetDateTime
import java.util.UUID
import java.util.WeakHashMap
import kotlin.math.ceil

/** The vaults and pots of one stand-in; tests reach it as `stub.save`. */
class SaveStub {
    class Vault(val id: String, val owner: User, val name: String, val symbol: String, val goal: Double) {
        var saved = 0.0
        var locked = false
        var unlockAt: Instant? = null
    }

    class Pot(val id: String, val owner: User, val title: String, val occasion: String, val forName: String, val goal: Double?) {
        var status = "open"
        /** Who chipped in and how much, in the order they first did. */
        val people = LinkedHashMap<User, Double>()
        val total get() = people.values.sum()
    }

    val vaults = mutableListOf<Vault>()
    val pots = mutableListOf<Pot>()
    internal val chipIns = HashMap<String, String>() // customer id + idempotency key -> pot id
}

private val saves = WeakHashMap<WalletApiStub, SaveStub>()
val WalletApiStub.save: SaveStub get() = synchronized(saves) { saves.getOrPut(this) { SaveStub() } }

private val OCCASIONS = listOf("birthday", "wedding", "baby", "send_off", "graduation", "funeral", "gift", "other")

internal fun WalletApiStub.saveRoutes() {
    val s = save

    // A locked vault opens on its date, or, without one, once the goal is reached.
    fun open(v: SaveStub.Vault) = !v.locked || v.unlockAt?.let { now() >= it } ?: (v.goal > 0 && v.saved >= v.goal)
    fun json(v: SaveStub.Vault) = mapOf(
        "id" to v.id, "name" to v.name, "symbol" to v.symbol, "saved" to v.saved, "goal" to v.goal,
        "locked" to v.locked, "unlock_at" to v.unlockAt?.let(::iso),
    )
    fun WalletApiStub.Req.amount(): Double {
        val a = num("amount") ?: 0.0
        if (a <= 0 || a % 1 != 0.0) throw Fail(400, "Enter an amount in whole shillings.")
        return a
    }

    route("GET", "api/v1/vaults") { mapOf("vaults" to s.vaults.filter { it.owner === me }.map(::json)) }
    route("POST", "api/v1/vaults") {
        val name = need("name").trim()
        val goal = num("goal") ?: 0.0
        if (name.length > 60) throw Fail(400, "Give the vault a shorter name.")
        if (goal < 1) throw Fail(400, "Set a goal for the vault.")
        val v = SaveStub.Vault(nextId("vlt"), me, name, str("symbol") ?: "heart.fill", goal).apply { locked = bool("locked") }
        s.vaults += v
        mapOf("vault" to json(v))
    }
    route("POST", "api/v1/vaults/{id}/{action}") {
        val v = s.vaults.firstOrNull { it.id == params["id"] && it.owner === me } ?: throw Fail(404, "That vault isn't there any more.")
        when (params["action"]) {
            "add" -> { val a = amount(); post(me, "vault_transfer", -a, me.currency, v.name); v.saved += a }
            "take-out" -> {
                val a = amount()
                if (!open(v)) throw Fail(409, "This vault is locked.")
                if (a > v.saved) throw Fail(409, "Only ${me.currency} ${"%,.0f".format(v.saved)} is in this vault.")
                post(me, "vault_withdrawal", a, me.currency, v.name); v.saved -= a
            }
            "lock" -> {
                val at = str("unlock_at")?.let { runCatching { OffsetDateTime.parse(it).toInstant() }.getOrNull() ?: throw Fail(400, "That date can't be read.") }
                if (at != null && at <= now()) throw Fail(400, "Choose a date in the future.")
                v.locked = true; v.unlockAt = at
            }
            "unlock" -> {
                if (!open(v)) throw Fail(409, "This vault is locked.")
                v.locked = false; v.unlockAt = null
            }
            else -> throw Fail(404, "Not found.")
        }
        mapOf("vault" to json(v))
    }

    // Everyone sees who chipped in; only the organiser sees the amounts.
    fun json(p: SaveStub.Pot, u: User) = mapOf(
        "id" to p.id, "title" to p.title, "occasion" to p.occasion, "forName" to p.forName, "goal" to p.goal,
        "status" to p.status, "total" to p.total, "contributors" to p.people.size, "isOrganiser" to (p.owner === u),
        "people" to p.people.map { (who, a) -> if (p.owner === u) mapOf("name" to who.name, "amount" to a) else mapOf("name" to who.name) },
        "link" to "${url}p/${p.id}",
    )
    fun WalletApiStub.Req.pot() = s.pots.firstOrNull { it.id == params["id"] } ?: throw Fail(404, "That pot isn't there.")

    route("GET", "api/v1/pots") {
        mapOf(
            "organised" to s.pots.filter { it.owner === me }.asReversed().map { json(it, me) },
            "joined" to s.pots.filter { it.owner !== me && me in it.people }.asReversed().map { json(it, me) },
        )
    }
    route("GET", "api/v1/pots/{id}") { mapOf("pot" to json(pot(), me)) }
    route("POST", "api/v1/pots") {
        val title = need("title").trim()
        val occasion = str("occasion") ?: "other"
        val goal = num("goal")
        if (title.length !in 2..60) throw Fail(400, "Give the pot a name of 2 to 60 characters.")
        if (occasion !in OCCASIONS) throw Fail(400, "Choose an occasion.")
        if (goal != null && goal <= 0) throw Fail(400, "A goal must be above zero.")
        val p = SaveStub.Pot("bln_" + UUID.randomUUID(), me, title, occasion, str("forName")?.trim()?.take(40).orEmpty(), goal)
        s.pots += p
        mapOf("pot" to json(p, me))
    }
    route("POST", "api/v1/pots/{id}/contribute") {
        val p = pot()
        val key = me.id + need("idempotencyKey")
        if (key in s.chipIns) return@route mapOf("pot" to json(p, me))
        val a = amount()
        if (p.status != "open") throw Fail(409, "This pot is closed.")
        if (a < 500) throw Fail(400, "Chip in at least ${me.currency} 500.")
        // The 2.5% fee is on top: the pot gets the amount, the wallet pays both.
        post(me, "pot_contribution", -a, me.currency, p.title, fee = ceil(a * 0.025))
        p.people[me] = (p.people[me] ?: 0.0) + a
        s.chipIns[key] = p.id
        mapOf("pot" to json(p, me))
    }
    route("POST", "api/v1/pots/{id}/close") {
        val p = pot()
        if (p.owner !== me) throw Fail(403, "Only the organiser can close the pot.")
        if (p.status != "open") throw Fail(409, "This pot is already closed.")
        val to = when (str("to")) {
            "me" -> me
            "phone" -> str("phone")?.takeIf { it.count(Char::isDigit) >= 9 }?.let { users[intl(it)] }
                ?: throw Fail(404, "That number isn't on VelsaRel.")
            else -> throw Fail(400, "Choose who the money goes to.")
        }
        if (p.total > 0) post(to, "pot_payout", p.total, to.currency, p.title)
        p.status = "closed"
        mapOf("pot" to json(p, me))
    }
}
