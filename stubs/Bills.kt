// A stand-in for the VelsaRel wallet's server, for tests and the start command on this machine: bills and
// airtime (billers, account look-up, purchases that debit the wallet and settle as the app polls), bus and
// ferry tickets (routes, departures computed per day, seat maps, bookings that debit the wallet, refuse a
// taken seat or a sold-out trip and confirm as the app polls), and the directory's cities, places and
// weather (a small table computed per city and day, standing in for the outside weather source).
package com.velsarel.wallet.stubs

import com.velsarel.wallet.stubs.WalletApiStub.Fail
import com.velsarel.wallet.stubs.WalletApiStub.Txn
import com.velsarel.wallet.stubs.WalletApiStub.User
import java.time.LocalDate
import java.time.ZoneId
import java.util.WeakHashMap

class Biller(val id: String, val name: String, val category: String, val accountKind: String, val accountLabel: String,
             val min: Long, val max: Long)

class BillPay(val ref: String, val key: String, val biller: Biller, val account: String, val amount: Long,
              val txn: Txn, var status: String = "pending", var token: String? = null)

class Trip(val id: String, val mode: String, val from: String, val to: String, val operator: String, val departAt: String,
           val arriveAt: String, val price: Long, val klass: String, val seats: Int, val seatSelection: Boolean)

class Booking(val ref: String, val key: String, val trip: Trip, val seat: String?, val name: String, val txn: Txn,
              var status: String = "pending")

class City(val id: String, val name: String, val lat: Double, val lon: Double)
class PlaceRow(val id: String, val city: String, val name: String, val category: String, val address: String,
               val phone: String?, val merchantCode: String?)

val billers = listOf(
    Biller("luku", "LUKU electricity", "electricity", "other", "Meter number", 1_000, 1_000_000),
    Biller("airtime", "Airtime", "airtime", "phone", "Phone number", 500, 100_000),
    Biller("dawasa", "DAWASA water", "water", "account", "Account number", 1_000, 2_000_000),
    Biller("dstv", "DStv", "tv", "account", "Smartcard number", 5_000, 500_000),
)

/** Looked-up customer names by account; an account not here (and not a phone for airtime) isn't found. */
val billAccounts = mutableMapOf("04012345678" to "Juma Hassan", "DW778812" to "Neema Mushi", "7012345678" to "Baraka Mollel")

private val routes = listOf(
    Triple("Dar es Salaam", "Morogoro", "bus"), Triple("Dar es Salaam", "Arusha", "bus"),
    Triple("Dar es Salaam", "Zanzibar", "ferry"), Triple("Morogoro", "Dar es Salaam", "bus"),
)
private val eat = ZoneId.of("Africa/Dar_es_Salaam")

val cities = listOf(City("dar", "Dar es Salaam", -6.79, 39.21), City("arusha", "Arusha", -3.37, 36.68), City("mwanza", "Mwanza", -2.52, 32.9))
val places = mutableListOf(
    PlaceRow("pl_1", "dar", "Duka la Dawa Kariakoo", "pharmacy", "Msimbazi St, Kariakoo", "+255712000111", "SHOP77"),
    PlaceRow("pl_2", "dar", "Upanga Pharmacy", "pharmacy", "Upanga Rd", null, null),
    PlaceRow("pl_3", "dar", "Mama Ntilie Kitchen", "restaurant", "Sinza Mori", "+255713000222", null),
    PlaceRow("pl_4", "arusha", "Clock Tower Pharmacy", "pharmacy", "Sokoine Rd", null, null),
)

private class BillsState {
    val bills = mutableListOf<BillPay>()
    val bookings = mutableListOf<Booking>()
}
private val state = WeakHashMap<WalletApiStub, BillsState>()
private val WalletApiStub.st get() = state.getOrPut(this) { BillsState() }

/** A test control: the departures of this route and day that have no seats left. */
val soldOut: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()

/** The departures of a route on a day: a morning and an afternoon run, priced by mode. */
private fun trips(from: String, to: String, date: LocalDate): List<Trip> {
    val (_, _, mode) = routes.firstOrNull { it.first == from && it.second == to } ?: return emptyList()
    return listOf(7 to 6, 14 to 6).mapIndexed { i, (h, hours) ->
        val dep = date.atTime(h, 0).atZone(eat).toOffsetDateTime()
        val op = if (mode == "ferry") "Azam Marine" else listOf("Shabiby", "Kilimanjaro Express")[i]
        Trip("dep_${from.take(3)}_${to.take(3)}_${date}_$h".lowercase().replace(' ', '_'), mode, from, to, op, dep.toString(),
            dep.plusHours(if (mode == "ferry") 2 else hours.toLong()).toString(), if (mode == "ferry") 35_000 else 18_000 + 2_000L * i,
            if (i == 0) "Luxury" else "Semi-luxury", 12, mode == "bus")
    }
}

private fun WalletApiStub.trip(id: String): Trip {
    val date = LocalDate.parse(id.split('_').getOrNull(3) ?: throw Fail(404, "No such trip."))
    return routes.flatMap { trips(it.first, it.second, date) }.firstOrNull { it.id == id } ?: throw Fail(404, "No such trip.")
}

private fun WalletApiStub.taken(t: Trip) = st.bookings.filter { it.trip.id == t.id && it.status != "failed" }
private fun WalletApiStub.seatsLeft(t: Trip) = if (t.id in soldOut) 0 else t.seats - taken(t).size

private fun WalletApiStub.tripJson(t: Trip) = mapOf(
    "id" to t.id, "mode" to t.mode, "from" to t.from, "to" to t.to, "operator" to t.operator, "departAt" to t.departAt,
    "arriveAt" to t.arriveAt, "price" to t.price, "currency" to "TZS", "seatsLeft" to seatsLeft(t), "class" to t.klass,
    "seatSelection" to t.seatSelection,
)

private fun billJson(b: BillPay) = mapOf(
    "reference" to b.ref, "status" to b.status, "biller" to b.biller.id, "account" to b.account, "amount" to b.amount,
    "currency" to "TZS", "token" to b.token, "receipt" to if (b.status == "success") "R" + b.ref.filter { it.isDigit() } else null,
)

private fun ticketJson(b: Booking) = mapOf(
    "reference" to b.ref, "status" to b.status, "mode" to b.trip.mode, "operator" to b.trip.operator, "from" to b.trip.from,
    "to" to b.trip.to, "class" to b.trip.klass, "departAt" to b.trip.departAt, "arriveAt" to b.trip.arriveAt, "seat" to b.seat,
    "passengerName" to b.name, "ticketCode" to if (b.status == "confirmed") b.ref.uppercase().replace("_", "-") else null,
    "qrPayload" to if (b.status == "confirmed") "velsarel:ticket:${b.ref}" else null,
)

/** Weather for a city on a day: warmer nearer the coast, rain every third day. */
private fun weather(c: City, day: LocalDate, place: String? = null): Map<String, Any?> {
    val base = 31.0 - (c.lon - 30) * -0.2 - (if (c.id == "arusha") 8 else 0)
    fun day(d: LocalDate) = mapOf("minC" to base - 7 + d.dayOfMonth % 3, "maxC" to base + d.dayOfMonth % 3, "rainChance" to (d.dayOfYear * 37 % 100))
    val rain = day.dayOfYear % 3 == 0
    return mapOf(
        "city" to c.name, "place" to place,
        "now" to mapOf("tempC" to base - 2, "code" to if (rain) 61 else 1, "label" to if (rain) "Rain" else "Mostly clear"),
        "today" to day(day), "tomorrow" to day(day.plusDays(1)), "attribution" to "Weather: stand-in table",
    )
}

internal fun WalletApiStub.billsRoutes() {
    route("GET", "api/v1/bills") {
        mapOf("billers" to billers.map {
            mapOf("id" to it.id, "name" to it.name, "category" to it.category, "accountKind" to it.accountKind,
                "accountLabel" to it.accountLabel, "currency" to "TZS", "minAmount" to it.min, "maxAmount" to it.max)
        })
    }
    route("POST", "api/v1/bills/validate") {
        val b = billers.firstOrNull { it.id == str("biller") } ?: throw Fail(404, "That biller isn't offered.")
        val account = need("account")
        val name = billAccounts[account]
        if (name == null && !(b.category == "airtime" && intl(account).length == 12)) throw Fail(404, "${b.name} has no account $account.")
        mapOf("account" to account, "customerName" to name)
    }
    route("POST", "api/v1/bills/purchase") {
        val key = need("idempotencyKey")
        st.bills.firstOrNull { it.key == key }?.let { return@route billJson(it) }
        val b = billers.firstOrNull { it.id == str("biller") } ?: throw Fail(404, "That biller isn't offered.")
        val amount = num("amount")?.toLong() ?: throw Fail(400, "Missing amount.")
        if (amount !in b.min..b.max) throw Fail(400, "Enter between TZS ${b.min} and TZS ${b.max}.")
        val txn = post(me, "bill_payment", -amount.toDouble(), me.currency, b.name, status = "pending")
        BillPay(nextId("bill"), key, b, need("account"), amount, txn).also { st.bills += it }.let(::billJson)
    }
    route("GET", "api/v1/bills/status") {
        val p = st.bills.firstOrNull { it.ref == str("ref") && it.txn in me.txns } ?: throw Fail(404, "No such payment.")
        // The biller confirms by the first time the app asks again.
        if (p.status == "pending") {
            p.status = "success"; p.txn.status = "completed"
            if (p.biller.category == "electricity") p.token = p.ref.hashCode().toUInt().toString().padStart(20, '7').take(20)
        }
        billJson(p)
    }

    route("GET", "api/v1/tickets") {
        mapOf("routes" to routes.mapIndexed { i, (f, t, m) -> mapOf("id" to "rt_$i", "from" to f, "to" to t, "mode" to m) })
    }
    route("GET", "api/v1/tickets/search") {
        val date = runCatching { LocalDate.parse(need("date")) }.getOrElse { throw Fail(400, "Give the date as yyyy-MM-dd.") }
        mapOf("departures" to trips(need("from"), need("to"), date).map { tripJson(it) })
    }
    route("GET", "api/v1/tickets/seats") {
        val t = trip(need("departure"))
        val held = taken(t).mapNotNull { it.seat }.toSet()
        mapOf("seats" to (1..t.seats).map { mapOf("number" to "$it", "taken" to ("$it" in held || t.id in soldOut)) })
    }
    route("POST", "api/v1/tickets/book") {
        val key = need("idempotencyKey")
        st.bookings.firstOrNull { it.key == key }?.let { return@route ticketJson(it) }
        val t = trip(need("departureId"))
        val passenger = body["passenger"] as? Map<*, *> ?: throw Fail(400, "Missing passenger.")
        val name = passenger["name"]?.toString()?.trim().orEmpty()
        if (name.length < 2) throw Fail(400, "Enter the passenger's name as on their ID.")
        val seat = str("seat")
        if (seatsLeft(t) <= 0) throw Fail(409, "Sold out.")
        if (t.seatSelection && seat != null && taken(t).any { it.seat == seat }) throw Fail(409, "That seat was just taken.")
        val txn = post(me, "ticket_purchase", -t.price.toDouble(), "TZS", t.operator, status = "pending")
        Booking(nextId("tkt"), key, t, seat, name, txn).also { st.bookings += it }.let(::ticketJson)
    }
    route("GET", "api/v1/tickets/status") {
        val b = st.bookings.firstOrNull { it.ref == str("ref") && it.txn in me.txns } ?: throw Fail(404, "No such ticket.")
        // The operator confirms by the first time the app asks again.
        if (b.status == "pending") { b.status = "confirmed"; b.txn.status = "completed" }
        ticketJson(b)
    }
    route("GET", "api/v1/tickets/mine") {
        mapOf("tickets" to st.bookings.filter { it.txn in me.txns }.reversed().map(::ticketJson))
    }

    route("GET", "api/v1/directory/cities") {
        mapOf("cities" to cities.map { mapOf("id" to it.id, "name" to it.name, "lat" to it.lat, "lon" to it.lon) })
    }
    route("GET", "api/v1/directory/weather") {
        val today = LocalDate.ofInstant(now(), eat)
        val lat = num("lat"); val lon = num("lon")
        if (lat != null && lon != null) {
            val c = cities.minBy { (it.lat - lat) * (it.lat - lat) + (it.lon - lon) * (it.lon - lon) }
            weather(c, today, c.name)
        } else weather(cities.firstOrNull { it.id == str("city") || it.name == str("city") } ?: throw Fail(404, "No such city."), today)
    }
    route("GET", "api/v1/directory/places") {
        val city = need("city")
        val q = str("q")?.lowercase()
        val all = places.filter {
            it.city == city && (str("category") == null || it.category == str("category")) && (q == null || q in it.name.lowercase())
        }
        // Two to a page; the cursor is the index of the next one.
        val from = str("cursor")?.toIntOrNull() ?: 0
        mapOf(
            "items" to all.drop(from).take(2).map {
                mapOf("id" to it.id, "name" to it.name, "category" to it.category, "address" to it.address, "phone" to it.phone,
                    "acceptsVelsaRel" to (it.merchantCode != null), "merchantCode" to it.merchantCode)
            },
            "next" to if (from + 2 < all.size) "${from + 2}" else null, "attribution" to "© OpenStreetMap contributors",
        )
    }
}
