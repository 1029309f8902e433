// A stand-in for the wallet server's market (Discover), for tests and the start command on this machine:
// api/v1/market (listings), api/v1/market/availability (free start times worked out from each listing's
// hours and the bookings it holds) and api/v1/bookings (book and pay, held until done; cancel, complete,
// disputes, and the business's accept, decline, refund and consult outcome). Booking takes the price from the
// customer's wallet and holds it; a decline or a cancel gives it back, marking it done pays the business, a
// refund gives the customer back part or all of it (from what the business was paid, once done). A business
// account opened in stubs/Business.kt acts here as the same business. A booking has its chat room (stubs/Chat.kt)
// between the customer and the business.
package com.velsarel.wallet.stubs

import com.velsarel.wallet.stubs.WalletApiStub.Fail
import com.velsarel.wallet.stubs.WalletApiStub.Req
import com.velsarel.wallet.stubs.WalletApiStub.User
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import java.util.WeakHashMap

/** The market's state in one stand-in; tests reach it as `stub.market`. */
class MarketStub {
    /** A business that lists on Discover; [earned] is what its bookings have paid it. */
    class Biz(val id: String, val name: String, val phone: String, val owner: String? = null, var earned: Double = 0.0)

    /** Hours as the app reads them: week[0] is Sunday, windows in minutes after midnight (UTC+3). */
    class Hours(val week: List<List<List<Int>>>, val off: List<String> = emptyList(), val slot: Int = 120, val gap: Int = 0, val notice: Int = 120, val ahead: Int = 30)

    class Listing(
        val id: String, val biz: Biz, val category: String, val kind: String?, val title: String, val price: Double,
        val town: String, val description: String = "", val hours: Hours? = null, val open24h: Boolean = false,
        val phone: String? = null, val address: String? = null, val license: String? = null, val currency: String = "TZS",
    )

    class Dispute(val reason: String, var status: String, val openedAt: Instant, val respondBy: Instant,
                  val messages: MutableList<Triple<String, String, Instant>>, var outcome: String? = null)

    class Booking(
        val id: String, val listing: Listing, val customer: User, val qty: Double, val amount: Double,
        val start: String?, val end: String?, val note: String?, val createdAt: Instant,
        var status: String = "requested", var closedAt: Instant? = null, var refunded: Double = 0.0,
        var dispute: Dispute? = null, var consult: Map<String, Any?>? = null,
    )

    val businesses = mutableListOf<Biz>()
    val listings = mutableListOf<Listing>()
    val bookings = mutableListOf<Booking>()   // oldest first

    fun biz(name: String, phone: String = "255744000111", owner: String? = null) =
        Biz("biz_${businesses.size + 1}", name, phone, owner).also { businesses += it }

    fun listing(biz: Biz, category: String, title: String, price: Double, town: String = "Dar es Salaam", kind: String? = null,
                hours: Hours? = null, open24h: Boolean = false, phone: String? = null, address: String? = null, license: String? = null) =
        Listing("lst_${listings.size + 1}", biz, category, kind, title, price, town, hours = hours, open24h = open24h,
            phone = phone, address = address, license = license).also { listings += it }
}

private val markets = WeakHashMap<WalletApiStub, MarketStub>()
val WalletApiStub.market: MarketStub get() = synchronized(markets) { markets.getOrPut(this) { MarketStub() } }

private val tz = ZoneOffset.ofHours(3)
private val everyDay = MarketStub.Hours(List(7) { listOf(listOf(480, 1080)) })

internal fun WalletApiStub.discoverRoutes() {
    val m = market
    fun hoursOf(l: MarketStub.Listing) = l.hours ?: everyDay
    fun openNow(l: MarketStub.Listing): Boolean {
        if (l.open24h) return true
        val t = now().atOffset(tz)
        if (t.toLocalDate().toString() in hoursOf(l).off) return false
        val min = t.hour * 60 + t.minute
        return hoursOf(l).week[t.dayOfWeek.value % 7].any { min >= it[0] && min < it[1] }
    }
    fun listingJson(l: MarketStub.Listing) = mapOf(
        "id" to l.id, "category" to l.category, "kind" to l.kind, "title" to l.title, "description" to l.description,
        "town" to l.town, "price" to l.price, "currency" to l.currency, "business_id" to l.biz.id, "business_name" to l.biz.name,
        "verified" to true, "photos" to emptyList<String>(), "phone" to l.phone, "address" to l.address,
        "open_now" to openNow(l), "open_24h" to l.open24h,
        "license" to l.license?.let { mapOf("number" to it, "body" to "MCT") },
        "hours" to l.hours?.let { mapOf("week" to it.week, "off" to it.off, "slot" to it.slot, "gap" to it.gap, "notice" to it.notice, "ahead" to it.ahead) },
    )
    fun bookingJson(b: MarketStub.Booking) = mapOf(
        "public_id" to b.id, "title" to b.listing.title, "category" to b.listing.category, "kind" to b.listing.kind,
        "qty" to b.qty, "amount" to b.amount, "currency" to b.listing.currency, "start" to b.start, "end" to b.end, "note" to b.note,
        "status" to b.status, "created_at" to iso(b.createdAt), "business_name" to b.listing.biz.name,
        // The business's number shows once it has accepted.
        "business_phone" to b.listing.biz.phone.takeIf { b.status == "accepted" },
        "customer_name" to b.customer.name, "customer_phone" to b.customer.phone,
        "release_at" to (if (b.status == "accepted") iso(b.createdAt.plus(3, ChronoUnit.DAYS)) else null),
        "closed_at" to b.closedAt?.let(::iso), "refunded" to b.refunded, "consult" to b.consult,
        "dispute" to b.dispute?.let { d ->
            mapOf("reason" to d.reason, "status" to d.status, "opened_at" to iso(d.openedAt), "respond_by" to iso(d.respondBy), "outcome" to d.outcome,
                "messages" to d.messages.map { (by, text, at) -> mapOf("by" to by, "text" to text, "at" to iso(at)) })
        },
    )
    // Start and end instants of what a booking holds; a stay or a day holds whole days.
    fun span(b: MarketStub.Booking): Pair<Instant, Instant>? {
        fun at(s: String) = runCatching { OffsetDateTime.parse(s).toInstant() }.getOrNull()
            ?: runCatching { LocalDate.parse(s).atStartOfDay(tz).toInstant() }.getOrNull()
        val s = b.start?.let(::at) ?: return null
        val e = b.end?.let(::at) ?: s.plus((hoursOf(b.listing).slot).toLong(), ChronoUnit.MINUTES)
        return s to e
    }
    fun holding(l: MarketStub.Listing) = m.bookings.filter { it.listing == l && (it.status == "requested" || it.status == "accepted") }
    fun taken(l: MarketStub.Listing, s: Instant, e: Instant) = holding(l).mapNotNull(::span).any { (bs, be) -> s < be && bs < e }
    // Free start times on [date]: each window cut into slot-long visits with the gap between, none sooner
    // than the notice, none beyond the days ahead, none overlapping a held booking.
    fun times(l: MarketStub.Listing, date: LocalDate, after: Instant?): List<String> {
        val h = hoursOf(l)
        val today = now().atOffset(tz).toLocalDate()
        if (date.isBefore(today) || date.isAfter(today.plusDays(h.ahead.toLong())) || date.toString() in h.off) return emptyList()
        val earliest = maxOf(now().plus(h.notice.toLong(), ChronoUnit.MINUTES), after ?: Instant.MIN)
        return h.week[date.dayOfWeek.value % 7].flatMap { (open, close) ->
            generateSequence(open) { it + h.slot + h.gap }.takeWhile { it + h.slot <= close }.map { date.atStartOfDay(tz).plusMinutes(it.toLong()) }.toList()
        }.filter { it.toInstant() > earliest && !taken(l, it.toInstant(), it.toInstant().plus(h.slot.toLong(), ChronoUnit.MINUTES)) }
            .map { it.toOffsetDateTime().toString() }
    }
    fun refund(b: MarketStub.Booking, status: String) {
        val back = b.amount - b.refunded
        post(b.customer, "market_refund", back, b.listing.currency, b.listing.biz.name)
        b.refunded += back; b.status = status; b.closedAt = now()
    }
    fun Req.asBusiness(): MarketStub.Biz? = headers["x-velsarel-business"]?.takeIf { it.isNotEmpty() }?.let { id ->
        (m.businesses.firstOrNull { it.id == id } ?: business.byId[id]?.let { MarketStub.Biz(id, it.name, it.owner.phone, it.owner.id).also { b -> m.businesses += b } })
            ?.takeIf { it.owner == me.id } ?: throw Fail(403, "You can't act for this business.")
    }

    route("GET", "api/v1/market") {
        val words = query["q"]?.lowercase()?.split(' ')?.filter { it.isNotBlank() }.orEmpty()
        mapOf("listings" to m.listings.filter { l ->
            (query["category"] == null || l.category == query["category"]) && (query["kind"] == null || l.kind == query["kind"]) &&
                (query["open"] != "now" || openNow(l)) && (query["open"] != "24h" || l.open24h) &&
                words.all { w -> listOf(l.title, l.description, l.town, l.biz.name).any { w in it.lowercase() } }
        }.map(::listingJson))
    }

    route("GET", "api/v1/market/availability") {
        val l = m.listings.firstOrNull { it.id == need("listing_id") } ?: throw Fail(404, "This listing isn't available any more.")
        val date = runCatching { LocalDate.parse(need("date")) }.getOrElse { throw Fail(400, "Pick a day.") }
        mapOf("times" to times(l, date, str("start")?.let { OffsetDateTime.parse(it).toInstant() }))
    }

    route("POST", "api/v1/bookings") {
        val u = me
        val l = m.listings.firstOrNull { it.id == need("listing_id") } ?: throw Fail(404, "This listing isn't available any more.")
        val start = str("start"); val end = str("end")
        val qty = when (l.category) {
            "stay" -> ChronoUnit.DAYS.between(LocalDate.parse(need("start")), LocalDate.parse(need("end"))).toDouble()
            "farm" -> num("qty") ?: 0.0
            "rental" -> Math.ceil(Duration.between(OffsetDateTime.parse(need("start")), OffsetDateTime.parse(need("end"))).toMinutes() / 1440.0).coerceAtLeast(1.0)
            else -> 1.0
        }
        if (qty < 1) throw Fail(400, "Pick how much you need.")
        val b = MarketStub.Booking(nextId("bk"), l, u, qty, l.price * qty, start, end, str("note"), now())
        // A service's time must still be free: another customer may have taken it since the times were shown.
        if (l.category == "service") {
            val s = OffsetDateTime.parse(need("start"))
            if (s.toString() !in times(l, s.atZoneSameInstant(tz).toLocalDate(), null)) throw Fail(409, "That time was just taken. Pick another.")
        } else span(b)?.let { (s, e) -> if (taken(l, s, e)) throw Fail(409, "Those dates were just taken. Pick others.") }
        post(u, "market_booking", -b.amount, l.currency, l.biz.name)
        m.bookings += b
        rooms += ChatRoom("bk~${b.id}", l.title, u, addUser(l.biz.phone, l.biz.name), "walk")
        mapOf("booking" to bookingJson(b))
    }

    route("GET", "api/v1/bookings") {
        val biz = asBusiness()
        val mine = if (biz != null) m.bookings.filter { it.listing.biz == biz } else m.bookings.filter { it.customer == me }
        mapOf("bookings" to mine.reversed().map(::bookingJson))
    }

    route("POST", "api/v1/bookings/{id}/{action}") {
        val biz = asBusiness()
        val b = m.bookings.firstOrNull { it.id == params["id"] && (if (biz != null) it.listing.biz == biz else it.customer == me) }
            ?: throw Fail(404, "This booking isn't yours.")
        fun ok(state: Boolean, why: String) { if (!state) throw Fail(409, why) }
        val d = b.dispute
        when (params["action"] to (biz != null)) {
            "cancel" to false -> { ok(b.status == "requested", "The business has already answered. Report a problem instead."); refund(b, "cancelled") }
            "complete" to false -> {
                ok(b.status == "accepted" && (d == null || d.status == "resolved"), "This booking can't be marked done now.")
                b.listing.biz.earned += b.amount - b.refunded; b.status = "completed"; b.closedAt = now()
            }
            "dispute" to false -> {
                val recent = b.status == "completed" && Duration.between(b.closedAt, now()).toDays() < 30
                ok(d == null && (b.status == "accepted" || recent), "You can't report a problem on this booking.")
                b.dispute = MarketStub.Dispute(need("reason"), "open", now(), now().plus(3, ChronoUnit.DAYS),
                    mutableListOf(Triple("customer", need("details"), now())))
            }
            "reply" to false, "reply" to true -> {
                ok(d != null && d.status != "resolved" && d.status != "escalated", "This report is closed.")
                d!!.messages += Triple(if (biz != null) "business" else "customer", need("text"), now())
                if (biz != null) d.status = "answered"
            }
            "escalate" to false, "escalate" to true -> {
                ok(d != null && (d.status == "answered" || (d.status == "open" && Duration.between(d.openedAt, now()).toDays() >= 3)),
                    "The business still has time to answer.")
                d!!.status = "escalated"
            }
            "withdraw" to false -> { ok(d != null && d.status != "resolved", "This report is closed."); d!!.status = "resolved"; d.outcome = "withdrawn" }
            "accept" to true -> { ok(b.status == "requested", "This booking was already answered."); b.status = "accepted" }
            "decline" to true -> { ok(b.status == "requested", "This booking was already answered."); refund(b, "declined") }
            "refund" to true -> {
                val amount = num("amount") ?: 0.0
                ok(b.status == "accepted" || b.status == "completed", "This booking has nothing held to refund.")
                if (amount <= 0 || amount > b.amount - b.refunded + 0.001) throw Fail(400, "Refund at most ${b.listing.currency} ${"%,.0f".format(b.amount - b.refunded)}.")
                if (b.status == "completed") b.listing.biz.earned -= amount
                post(b.customer, "market_refund", amount, b.listing.currency, b.listing.biz.name)
                b.refunded += amount
                val full = b.amount - b.refunded < 0.001
                if (full) { b.status = "refunded"; b.closedAt = now() }
                d?.takeIf { it.status != "resolved" }?.let { it.status = "resolved"; it.outcome = if (full) "refunded" else "partly_refunded" }
            }
            "consult" to true -> {
                ok(b.listing.kind == "telehealth" && b.status == "accepted", "Only an accepted consultation takes an outcome.")
                b.consult = mapOf("outcome" to need("outcome"), "advice" to need("advice"), "facility" to str("facility"),
                    "medicines" to (list("medicines") ?: emptyList<Any?>()), "issued_at" to iso(now()), "issued_by" to b.listing.biz.name,
                    "license" to b.listing.license?.let { mapOf("number" to it) })
            }
            else -> throw Fail(400, "Unknown booking action.")
        }
        mapOf("booking" to bookingJson(b))
    }
}
