/*
 * Runs the Ride tab against the ride server and the wallet api. Each test seeds trips, seats or
 * shared locations on rides, and sets the phone's location through the shadow LocationManager
 * where needed. It then taps through the app with RideTests' helpers. Finally it checks both the
 * screen and what the servers hold, such as wallet balances, fare records, seats, pickups and
 * reviews. Times are built in Dar es Salaam's zone, so labels such as Tomorrow or leaves in hold
 * whatever zone the machine uses.
 */
package com.velsarel.wallet

import android.Manifest
import android.location.Location
import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import android.location.LocationManager
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.velsarel.wallet.stubs.rideFares
import java.time.LocalDateTime
import java.time.ZoneId
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.osmdroid.views.MapView
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Rides: the Ride tab against the carpool stand-in and the wallet's ride fares. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RideTest : RideTests() {
    private val dar = ZoneId.of("Africa/Dar_es_Salaam")
    private val driverPhone = "+255700000001"
    /**
     * Returns the existing ride user when there is one. Otherwise the number is first added as a
     * wallet user and then made a ready driver, and readyDriver's result is returned.
     */
    private fun driver() = rides.user(driverPhone) ?: host.api.addUser(driverPhone, "Baraka Mushi").let { rides.readyDriver(driverPhone, "Baraka Mushi") }
    /**
     * Tomorrow at 08:00:00.000 Dar es Salaam time, so a trip built from it falls on the date that
     * the Tomorrow filter picks.
     */
    private fun tomorrow(): LocalDateTime = LocalDateTime.now(dar).plusDays(1).withHour(8).withMinute(0).withSecond(0).withNano(0)
    /**
     * Dar es Salaam to Morogoro with the shared driver, 3 seats at TZS 15,000 each, leaving
     * tomorrow unless at says otherwise.
     */
    private fun townTrip(at: LocalDateTime = tomorrow()) =
        rides.addTrip(driver(), "Dar es Salaam", -6.7924 to 39.2083, "Morogoro", -6.8278 to 37.6591, at, 3, 15_000)
    /**
     * The signed-in user's main wallet balance, read fresh from the api on each call.
     */
    private fun balance() = host.api.user(host.phone)!!.main.balance

    @Test fun findRidesBetweenTownsForADate() {
        townTrip()
        // The same route five days later at 12,000. The Tomorrow filter must drop it, which leaves
        // 1 ride available.
        rides.addTrip(driver(), "Dar es Salaam", -6.7924 to 39.2083, "Morogoro", -6.8278 to 37.6591, tomorrow().plusDays(5), 3, 12_000)
        openRide()
        click("Between towns")
        pick("From", "Dar es Salaam")
        pick("To", "Morogoro")
        pick("Any day", "Tomorrow")
        click("Find a ride")
        app.waitForText("1 ride available")
        app.waitForText("Baraka M. · 3 seats left")
        assertTrue(app.has("TZS 15,000"))
    }

    @Test fun bestRidesAndTheFirstRideOfferShowOnFind() {
        townTrip()
        // Joined with a friend's code and identity checked: the first ride is discounted.
        val friend = host.api.addUser("+255754000222", "Rehema Kweka")
        synchronized(host.api.lock) { host.api.user(host.phone)!!.apply { referredBy = friend.id; kycStage = "approved" } }
        openRide()
        app.waitForText("50% off your first ride, up to TZS 5,000.")
        app.waitForText("Best rides")
        assertTrue(app.has("Dar es Salaam → Morogoro"))
    }

    @Test fun ridesLeavingSoonNearMe() {
        // Leaves in 30 minutes. The phone is placed 0.001 degrees off Mbezi Beach on both axes,
        // roughly 160 m, so the trip counts as near and leaving soon.
        rides.addTrip(driver(), "Mbezi Beach", -6.7180 to 39.2170, "Posta", -6.8161 to 39.2894, LocalDateTime.now(dar).plusMinutes(30), 3, 1_000)
        shadowOf(ctx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(ctx.getSystemService(LocationManager::class.java)).apply {
            setProviderEnabled(LocationManager.GPS_PROVIDER, true)
            setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
                latitude = -6.7190; longitude = 39.2180; time = System.currentTimeMillis()
            })
        }
        openRide()
        click("In the city")
        pick("To", "Posta")
        click("Use my location")
        app.waitForText("1 ride available")
        app.waitForText("m away · leaves in", substring = true)
    }

    @Test fun aPassengerRequestsPaysAndCancelsASeat() {
        val trip = townTrip()
        // 50,000 is credited. Paying the 15,000 fare takes it down to 35,000, and cancelling must
        // bring it back to 50,000.
        host.api.credit(host.phone, 50_000.0)
        openRide()
        click("Dar es Salaam → Morogoro")
        click("Request seat · TZS 15,000")
        app.waitForText("Requested. Waiting for the driver to accept.")
        click("Back")
        click("My rides")
        app.waitForText("Seat requested", substring = true)
        // The driver accepts; the trip now asks for the fare.
        rides.seatFor(trip.id, host.phone, accepted = true)
        click("Dar es Salaam → Morogoro")
        click("Pay TZS 15,000 from wallet")
        app.waitForText("Fare held")
        assertEquals(35_000.0, balance(), 0.001)
        click("Cancel my seat")
        click("Cancel seat")
        app.waitUntil(20_000) { balance() == 50_000.0 }
        // Exactly one fare record exists, and cancelling turns it to refunded rather than adding
        // another record.
        assertEquals("refunded", host.api.rideFares.values.single().status)
        assertTrue(trip.seats.isEmpty())
    }

    @Test fun aCityRideIsRequestedAtAPickupPinThatCanBeMoved() {
        val trip = rides.addTrip(driver(), "Mbezi Beach", -6.7180 to 39.2170, "Posta", -6.8161 to 39.2894, tomorrow(), 3, 1_000)
        shadowOf(ctx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val gps = shadowOf(ctx.getSystemService(LocationManager::class.java)).apply { setProviderEnabled(LocationManager.GPS_PROVIDER, true) }
        fun standAt(lat: Double, lng: Double) = gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; time = System.currentTimeMillis()
        })
        standAt(-6.7300, 39.2200)
        val main = openRide()
        fun pickup() = trip.seats.values.singleOrNull()?.pickup
        // Within 1e-4 degrees on both axes, about 11 m, which absorbs rounding between stored and
        // map coordinates.
        fun near(p: Pair<Double, Double>?, lat: Double, lng: Double) = p != null && abs(p.first - lat) < 1e-4 && abs(p.second - lng) < 1e-4
        // Walks the view tree depth first and returns the first osmdroid MapView found, or null
        // when none is attached yet.
        fun View.map(): MapView? = this as? MapView ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.map() }
        // The pin is the map's centre, which the rider's location moves once it is found.
        fun centredOn(lat: Double, lng: Double) = app.waitUntil(20_000) {
            main.window.decorView.map()?.mapCenter.let { it != null && near(it.latitude to it.longitude, lat, lng) }
        }
        click("Mbezi Beach → Posta")
        click("Request seat · TZS 1,000")
        app.waitForText("Where should the driver pick you up?")
        centredOn(-6.7300, 39.2200)
        // The seat must be stored with the pickup at the first location, which is the map's centre
        // when Request seat is tapped.
        click("Request seat")
        app.waitUntil(20_000) { near(pickup(), -6.7300, 39.2200) }
        // Moves the last known fix about 1.1 km south and 0.55 km east. The map only follows after
        // Use my location is tapped.
        standAt(-6.7400, 39.2250)
        click("Move my pickup point")
        click("Use my location")
        centredOn(-6.7400, 39.2250)
        click("Save pickup point")
        app.waitUntil(20_000) { near(pickup(), -6.7400, 39.2250) }
    }

    @Test fun afterTheTripARiderReportsANoShowAndRatesTheDriver() {
        // The trip left an hour ago, so it is over when the rider opens it.
        val trip = townTrip(LocalDateTime.now(dar).minusHours(1))
        rides.seatFor(trip.id, host.phone, accepted = true)
        // 20,000 covers the 15,000 fare, so the payment can go through before the no-show is
        // reported.
        host.api.credit(host.phone, 20_000.0)
        openRide("My rides")
        click("Dar es Salaam → Morogoro")
        click("Pay TZS 15,000 from wallet")
        click("The driver didn't come")
        click("Report it")
        app.waitForText("stays on hold while VelsaRel checks", substring = true)
        // Reporting marks the held fare as reported on the wallet api.
        assertTrue(host.api.rideFares.values.single().reported)
        click("Back")
        click("Rate Baraka Mushi", substring = true)
        app.onNode(hasContentDescription("4 stars")).performClick()
        click("The driver asked me for more money")
        click("Submit review")
        app.waitUntil(20_000) { rides.reviews.isNotEmpty() }
        // The 4-star tap and the checked "asked me for more money" reason arrive as stars 4 and
        // paidMore true.
        assertEquals(listOf(4, true), rides.reviews.single().let { listOf(it.stars, it.paidMore) })
        click("Dar es Salaam → Morogoro")
        click("Baraka Mushi")
        // One review of 4 stars averages to 4.0.
        app.waitForText("Rated 4.0 out of 5 from 1 reviews")
    }

    @Test fun aDriverPostsATripButNotBetweenTheSamePlaceNorAboveTheCap() {
        // The signed-in user becomes a ready driver, so the Drive tab can post trips.
        rides.readyDriver(host.phone, "Amani Juma")
        openRide("Drive")
        click("Offer a ride")
        click("In the city")
        // Switching the drop-down that shows Mbezi Beach to Posta leaves the same place at both
        // ends, which the form refuses.
        pick("Mbezi Beach", "Posta")
        app.waitForText("Pick two different places.")
        app.onNode(hasText("Post trip") and hasClickAction()).assertIsNotEnabled()
        pick("Posta", "Mbezi Beach")
        app.waitForText("Most you can charge: TZS 2,536 a seat.")
        // The first text field on the form is the seat price.
        val price = app.onAllNodes(hasSetTextAction())[0]
        price.performTextInput("9000")
        // 9000 is over the 2,536 cap shown above, so posting stays disabled until it is replaced
        // with 2000.
        app.waitForText("Above the TZS 2,536 limit per seat. Lower it to post.")
        app.onNode(hasText("Post trip") and hasClickAction()).assertIsNotEnabled()
        price.performTextReplacement("2000")
        app.onNode(hasText("Post trip") and hasClickAction()).assertIsEnabled()
        click("Post trip")
        app.waitForText("Your trips")
        val t = rides.trips.values.single()
        // The 2,000 price is stored in cents, so 2,000 times 100 gives 200,000.
        assertEquals(listOf("Mbezi Beach", "Posta", 200_000L), listOf(t.fromTown, t.toTown, t.priceCents))
    }

    @Test fun aDriverAcceptsARequestAndPlansThePickupOrder() {
        val me = rides.readyDriver(host.phone, "Amani Juma")
        val trip = rides.addTrip(me, "Mbezi Beach", -6.7180 to 39.2170, "Posta", -6.8161 to 39.2894, tomorrow(), 4, 1_000)
        rides.seatFor(trip.id, "+255711000111", accepted = true, pickup = -6.7800 to 39.2230)
        rides.seatFor(trip.id, "+255711000222", accepted = true, pickup = -6.7300 to 39.2200)
        // A third seat is only requested. With 4 seats and 2 accepted, the trip shows 1 requested
        // and 2 available.
        rides.seatFor(trip.id, "+255711000333")
        openRide("Drive")
        click("1 seat requested · 2 available", substring = true)
        click("Accept")
        // Accepting the single request leaves all three seats accepted.
        app.waitUntil(20_000) { trip.seats.values.all { it.acceptedAt != null } }
        app.waitForText("Rider 333")
        click("Plan the best pickup order")
        app.waitForText("About", substring = true)
        // The pickup nearer the start comes first.
        fun lastTop(name: String) = app.onAllNodes(hasText(name)).fetchSemanticsNodes().last().boundsInRoot.top
        // Rider 222's pickup is about 1.4 km from the start at -6.7180, 39.2170. Rider 111's is
        // about 6.9 km away, so Rider 222 must sit higher.
        assertTrue(lastTop("Rider 222") < lastTop("Rider 111"))
    }

    @Test fun aDriverFillsInTheProfileAndTheCar() {
        openRide("Drive")
        click("Driver profile & documents")
        click("Driver profile")
        pick("Choose make", "Nissan")
        pick("Choose model", "Note")
        pick("Choose colour", "Grey")
        val fields = app.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("Non-smoker, Dar to Morogoro")
        // The fields in order are the description, the ID number and the plate.
        fields[1].performTextInput("19900101-12345-00001-21")
        fields[2].performTextInput("t 456 xyz")
        click("Save")
        app.waitUntil(20_000) { rides.user(host.phone)!!.car != null }
        val me = rides.user(host.phone)!!
        // The plate typed in lower case is stored in upper case. The make, model and colour picked
        // above arrive as ids.
        assertEquals(listOf("T 456 XYZ", 2, 22, 3), me.car!!.let { listOf(it.plate, it.brandId, it.modelId, it.colorId) })
        assertEquals(listOf("Non-smoker, Dar to Morogoro", "19900101-12345-00001-21"), listOf(me.description, me.nroDoc))
    }

    @Test fun riderAndDriverFindEachOtherBeforePickup() {
        // Ten minutes before leaving, so the pickup tools are offered.
        val trip = townTrip(LocalDateTime.now(dar).plusMinutes(10))
        rides.seatFor(trip.id, host.phone, accepted = true)
        // The driver's shared point is about 100 m from the rider's location set below, which
        // produces the "m apart" line.
        rides.share(trip.id, driverPhone, -6.7930, 39.2090)
        shadowOf(ctx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(ctx.getSystemService(LocationManager::class.java)).apply {
            setProviderEnabled(LocationManager.GPS_PROVIDER, true)
            setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
                latitude = -6.7924; longitude = 39.2083; time = System.currentTimeMillis()
            })
        }
        openRide("My rides")
        click("Dar es Salaam → Morogoro")
        app.waitForText("m apart", substring = true)
        click("Share my location for pickup")
        // The share is stored under the rider's ride user id.
        app.waitUntil(20_000) { trip.shares[rides.user(host.phone)!!.id] != null }
        app.waitForText("Sharing your location until pickup")
    }

    @Test fun pushRegistrationReachesTheRideServer() {
        Robolectric.buildService(PushService::class.java).create().get().onNewToken("fcm-ride-1")
        // No activity is started here, so the service alone must get the token to the ride server.
        app.waitUntil(20_000) { rides.devices.values.any { it.second == "fcm-ride-1" } }
    }
}
