package com.velsarel.wallet

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.time.LocalDate
import java.time.ZonedDateTime

// One model drives every Ride screen: search, bookings, fares and reviews.
class RideModel(
    val store: Store,
    private val ctx: Context,
    val openSheet: (Sheet) -> Unit,
) {
    /**
     * Built once from the token present at construction. When it is null, actions that need it
     * throw through requireServer() and the loaders return early or stay silent.
     */
    val server: RideServer? = store.api.token?.let { RideServer(it) }

    private var meId: Int? = null

    val me: Int? get() = meId

    // tripId -> fare status reported by the server.
    val fares = mutableStateMapOf<Int, String>()

    // tripId -> (welcome discount, credit used) applied at checkout.
    val fareSavings = mutableStateMapOf<Int, Pair<Double, Double>>()

    // (percent, max) first-ride welcome discount the passenger can claim,
    // or null when there is none to show.
    var welcomeOffer by mutableStateOf<Pair<Int, Long>?>(null)

    var results by mutableStateOf<List<RideTrip>?>(null)
    var featured by mutableStateOf<List<RideTrip>>(emptyList())

    var mine by mutableStateOf<List<RideTrip>>(emptyList())
    var loadingMine by mutableStateOf(false)

    var error by mutableStateOf<String?>(null)
    var needsLink by mutableStateOf(false)

    // Seat requests per driven trip, plus all pending requests together.
    val requests = mutableStateMapOf<Int, List<RideRequest>>()
    var pendingRequests by mutableStateOf<List<RideRequest>>(emptyList())

    // Trips whose seats were released.
    var released by mutableStateOf<List<RideTrip>>(emptyList())

    // Trips whose no-show charge has already been claimed this session.
    val reportedNoShows = mutableStateListOf<Int>()

    // Reviews still owed by me.
    var pendingReviews by mutableStateOf<List<RideReview>>(emptyList())

    private val prefs = ctx.getSharedPreferences("ride", 0)

    /**
     * Persisted across launches. Entries that are not integers are dropped on read, and apply()
     * updates the in-memory prefs at once and writes them to disk later.
     */
    private var requestedIds: Set<Int>
        get() = prefs.getStringSet("requested", emptySet())!!
            .mapNotNull { it.toIntOrNull() }.toSet()
        set(v) = prefs.edit()
            .putStringSet("requested", v.map { it.toString() }.toSet()).apply()

    /**
     * Counts across the shared pending list, not requests[tripId].
     */
    fun requestCount(tripId: Int): Int =
        pendingRequests.count { it.tripId == tripId }

    private fun fail(e: Throwable) {
        error = e.message ?: Sw.t("Something went wrong. Try again.")
        // Any failure other than RideFailure "phone_in_use" resets needsLink to false.
        needsLink = (e as? RideFailure)?.code == "phone_in_use"
    }

    private fun clearError() { error = null; needsLink = false }

    private fun requireServer(): RideServer =
        server ?: throw RideFailure(Sw.t("Sign in to use Ride."))

    // ---- Link ----
    suspend fun link(code: String) {
        requireServer().link(code)
        clearError()
        results = null
        refreshMine()
    }

    // ---- Search ----
    suspend fun search(from: RideCity, to: RideCity, date: LocalDate?, city: Boolean) {
        // null marks a search in progress. A failed search ends as an empty list, not null.
        clearError(); results = null
        results = try { requireServer().search(from, to, date, city) }
        catch (e: Exception) { fail(e); emptyList() }
    }

    suspend fun searchNow(near: Pair<Double, Double>, from: RideCity, to: RideCity, city: Boolean) {
        clearError(); results = null
        results = try {
            var r = requireServer().searchNow(near.first, near.second, from, to, city)
            RideNow.select(r, near, ZonedDateTime.now(RideDates.tz))
        } catch (e: Exception) { fail(e); emptyList() }
    }

    // ---- Featured rides ----
    // Up to 6 rides with free seats, soonest first. Silent on failure.
    suspend fun loadFeatured() {
        // No server or a failed call clears featured rides.
        val all = try { server?.search(null, null, null) } catch (_: Throwable) { null } ?: emptyList()
        // Undated trips sort last.
        featured = all.asSequence()
            .filter { (it.seatsAvailable ?: 0) > 0 }
            .sortedWith(RideModelLoadFeaturedComparator())
            .take(6).toList()
    }

    // ---- First-ride welcome discount (silent, best-effort) ----
    // Surfaced when the referrals payload says the user is eligible and no
    // further check is pending.
    suspend fun loadWelcomeOffer() {
        val r = try { store.api.referrals() } catch (_: Throwable) { null }
        // A null eligibility counts as not eligible.
        welcomeOffer = if (r != null && r.welcomeEligible == true && !r.welcomeNeedsCheck)
            r.firstRidePercent to r.firstRideMax else null
    }

    // ---- Data ----
    suspend fun refreshMine() {
        val server = this.server ?: return
        loadingMine = true
        try {
            // Fetched once. On failure it stays null and is retried on the next refresh, and
            // booking() cannot detect own or confirmed trips until then.
            if (meId == null) meId = try { server.myUserId() } catch (_: Throwable) { null }

            // If either call throws, the whole refresh fails, mine keeps its old value and the
            // error is shown.
            val driven = server.drivenTrips()
            val confirmed = server.confirmedRides()
            // Drop "requested" ids the server now says are confirmed (the seat
            // was granted); keep only still-pending ones for the section.
            val confirmedIds = confirmed.map { it.id }.toSet()
            // Example: stored {3, 5, 8} and confirmed {5} gives 3 and 8 to re-check.
            val pendingIds = requestedIds - confirmedIds
            val pending = pendingIds.mapNotNull {
                try { server.trip(it) } catch (_: Throwable) { null }
            }.filter { it.request == "send" }
            // Rewrites the stored set, so an id is dropped when its trip failed to load or is no
            // longer "send".
            requestedIds = pending.map { it.id }.toSet()
            mine = driven + pending + confirmed

            // On failure the previous list is kept rather than cleared.
            released = try { server.releasedSeats() } catch (_: Throwable) { released }
            pendingRequests = try { server.allSeatRequests() } catch (_: Throwable) { pendingRequests }
            // Warm the escrow state for my confirmed rides.
            for (t in confirmed) loadFare(t)
            clearError()
        } catch (e: Exception) {
            fail(e)
        } finally { loadingMine = false }
    }

    // ---- A trip relative to me ----
    fun booking(trip: RideTrip): RideBooking {
        // Precedence is own trip, then confirmed, then pending, then full or open.
        meId?.let { m ->
            if (trip.user?.id == m) return RideBooking.OWN_TRIP
            if (trip.passenger.any { it.id == m }) return RideBooking.CONFIRMED
        }
        if (trip.request == "send") return RideBooking.PENDING
        // A missing seat count is treated as full.
        return if ((trip.seatsAvailable ?: 0) <= 0) RideBooking.FULL else RideBooking.OPEN
    }

    // Re-fetch one trip so booking state reflects what the server now knows.
    suspend fun reload(trip: RideTrip): RideTrip {
        val server = this.server ?: return trip
        if (meId == null) meId = try { server.myUserId() } catch (_: Throwable) { null }
        // Falls back to the trip passed in when the fetch fails.
        return try { server.trip(trip.id) } catch (_: Throwable) { trip }
    }

    // ---- Passenger actions ----
    suspend fun requestSeat(trip: RideTrip, pickup: Pair<Double, Double>? = null) {
        requireServer().requestSeat(trip.id, pickup)
        if (pickup != null) myPins[trip.id] = pickup
        requestedIds = requestedIds + trip.id
        released = released.filter { it.id != trip.id }
    }

    // Moves my pickup pin for a trip.
    suspend fun movePickup(trip: RideTrip, pickup: Pair<Double, Double>) {
        requireServer().updatePickup(trip.id, pickup)
        myPins[trip.id] = pickup
    }

    // My own boarding pin for a trip: server-confirmed value if present,
    // else my local pick.
    val myPins = mutableStateMapOf<Int, Pair<Double, Double>>()
    fun myPin(trip: RideTrip): Pair<Double, Double>? =
        trip.passenger.firstOrNull { it.id == meId }?.pickup ?: myPins[trip.id]

    // Refresh a trip's escrow status.
    suspend fun loadFare(trip: RideTrip) {
        // On failure the current fare status is left unchanged.
        val info = try { store.api.rideFare(trip.id) } catch (_: Throwable) { null } ?: return
        fares[trip.id] = info.first
        // The server flags a no-show claim; remember it once.
        if (info.second && trip.id !in reportedNoShows) {
            reportedNoShows.add(trip.id)
        }
    }

    // Pay the fare; a held fare stays in escrow until settled or refunded.
    suspend fun payFare(trip: RideTrip) {
        // A missing or non-positive price makes no server call.
        val cents = trip.seatPriceCents ?: 0
        if (cents <= 0) return
        // Already held/settled nothing to pay; just show the status.
        val cur = store.api.rideFare(trip.id).first
        if (cur != "none" && cur != "refunded") { fares[trip.id] = cur; return }

        val paid = store.api.payRideFare(trip.id)
        fares[trip.id] = paid.status
        if (paid.status != "held") return
        // Surface what came off the top for the post-pay receipt.
        val welcome = paid.discountCents / 100.0
        val credit = paid.creditUsedCents / 100.0
        // Savings are stored only when something was actually taken off.
        if (welcome + credit > 0) fareSavings[trip.id] = welcome to credit
        // Clear the welcome offer once a discount was applied.
        if (welcome > 0) welcomeOffer = null
        // Refresh the app-wide balance.
        store.refresh()
    }

    // Charge the driver when they never showed.
    suspend fun reportNoShow(trip: RideTrip) {
        store.api.reportDriverNoShow(trip.id)
        // The guard keeps the list free of duplicates.
        if (trip.id !in reportedNoShows) reportedNoShows.add(trip.id)
    }

    // ---- Driver actions ----
    suspend fun maxSeatPrice(from: RideCity, to: RideCity): Int? =
        server?.maxSeatPriceTZS(from, to)

    suspend fun offer(offer: RideOffer) {
        requireServer().postTrip(offer)
    }

    suspend fun loadRequests(trip: RideTrip) {
        val server = this.server ?: return
        try { requests[trip.id] = server.seatRequests(trip.id) } catch (e: Exception) { fail(e) }
    }

    suspend fun respond(trip: RideTrip, request: RideRequest, accept: Boolean) {
        val server = requireServer()
        if (accept) server.acceptRequest(trip.id, request.user.id)
        else server.rejectRequest(trip.id, request.user.id)
        // Removes the request by its id from both the per-trip and the shared list.
        requests[trip.id] = (requests[trip.id] ?: emptyList()).filter { it.id != request.id }
        pendingRequests = pendingRequests.filter { it.id != request.id }
    }

    // Cancel my seat: settles a held fare and drops the trip from mine.
    suspend fun cancel(trip: RideTrip) {
        val server = requireServer()
        // Here a myUserId failure propagates instead of being swallowed.
        if (meId == null) meId = server.myUserId()
        server.cancelRequest(trip.id, meId!!)
        // Settles only when this session saw the fare as held. If settling fails, the status stays
        // "held" while the seat is already cancelled.
        if (fares[trip.id] == "held") {
            fares[trip.id] = try { store.api.settleRideFare(trip.id) } catch (_: Throwable) { "held" }
            store.refresh()
        }
        requestedIds = requestedIds - trip.id
        mine = mine.filter { it.id != trip.id }
    }

    // ---- Reviews / ratings ----
    suspend fun reviews(user: RideUser): Pair<RideRatingSummary, List<RideReview>> {
        try {
            val server = requireServer()
            val summary = server.ratingSummary(user.id)
            val list = server.reviews(user.id)
            return summary to list
        } catch (e: Exception) { fail(e) }
        // Returned only after fail() has recorded the error.
        return RideRatingSummary(null, 0, emptyMap()) to emptyList()
    }

    suspend fun loadPendingReviews() {
        pendingReviews = try { server?.pendingReviews() } catch (_: Throwable) { emptyList() } ?: emptyList()
    }

    suspend fun rate(review: RideReview, stars: Int, comment: String?, paidMore: Boolean?) {
        // Reviews with no target or no trip are skipped without a server call.
        val about = review.to ?: return
        val tripId = review.tripId ?: return
        requireServer().rate(tripId, about.id, stars, comment.orEmpty(), paidMore)
        pendingReviews = pendingReviews.filter { it.id != review.id }
    }

    // ---- Helpers ----
    fun photoURL(user: RideUser): String? = RideServer.photoURL(user.image)

    fun departure(trip: RideTrip): ZonedDateTime? = RideDates.parse(trip.tripDate)

    /**
     * A departure that cannot be parsed counts as not left, because the null comparison is not
     * equal to false. A departure equal to now counts as left.
     */
    fun hasLeft(trip: RideTrip): Boolean = departure(trip)?.isAfter(ZonedDateTime.now()) == false
}
