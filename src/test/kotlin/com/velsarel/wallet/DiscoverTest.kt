package com.velsarel.wallet

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.velsarel.wallet.stubs.MarketStub
import com.velsarel.wallet.stubs.WalletApiStub
import com.velsarel.wallet.stubs.market
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Discover: browse and search, pharmacies, book and pay, my bookings, problem reports. */
@RunWith(RobolectricTestRunner::class)
class DiscoverTest {
    private val host = Host(signedIn = true)
    /**
     * An empty rule, because discover builds MainActivity itself with Robolectric only after the
     * test's setup has run.
     */
    private val app = createEmptyComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(host).around(app)
    private val ctx get() = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Fails with a null-pointer error if the stub has no user for the host's phone.
     */
    private val me get() = host.api.user(host.phone)!!
    private val m get() = host.api.market
    /**
     * Set only by discover; the Call tests read started intents from it.
     */
    private lateinit var activity: MainActivity
    /**
     * Set by discover before the setup lambda runs, so that lambda can attach listings and
     * bookings to this business.
     */
    private lateinit var safi: MarketStub.Biz

    /** Sets the market up, then opens the wallet (with a PIN to confirm payments) and Discover from its services. */
    private fun discover(setup: WalletApiStub.() -> Unit = {}) {
        // Created before setup so the lambda can use safi.
        safi = m.biz("Safi Cleaners")
        host.api.setup()
        // The PIN is stored before the activity starts, so authorize can confirm payments. The app
        // lock is turned off so the wallet opens straight to Home.
        runBlocking { AppPin(ctx).set(PIN) }
        Prefs(ctx).chooseAppLock(false)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        app.waitForText("All services")
        tap("All services")
        // Discover is found by content description, and only once the services sheet has laid it
        // out, hence the wait before the tap.
        app.waitUntil(20_000) { app.onAllNodes(hasContentDescription("Discover")).fetchSemanticsNodes().isNotEmpty() }
        tap("Discover")
        app.waitForText("A little help. A lot of possibilities.")
    }

    // The open sheet lies over the ones below it, so the last match is the one on top.
    private fun tap(text: String, substring: Boolean = false) =
        ((hasText(text, substring) or hasContentDescription(text, substring)) and hasClickAction()).let { m ->
            app.waitUntil(20_000) { app.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
            // A node outside any scrolling container can't be scrolled to; runCatching drops that
            // failure so the click still happens.
            app.onAllNodes(m).onLast().apply { runCatching { performScrollTo() } }.performClick()
        }
    /**
     * Takes the last text field, the one on the top sheet. Replacement clears what an earlier call
     * typed, so a second call overwrites rather than appends.
     */
    private fun type(text: String) = app.onAllNodes(hasSetTextAction()).onLast().performScrollTo().performTextReplacement(text)
    private fun authorize() {
        app.waitForText("Enter your PIN")
        // Taps each PIN digit on the keypad, found by its content description.
        PIN.forEach { d -> app.onNode(hasContentDescription(d.toString()) and hasClickAction()).performClick() }
    }
    /**
     * The service most tests book: TZS 20,000, kind cleaning, which the list shows as "TZS 20,000
     * per visit".
     */
    private fun cleaning() = m.listing(safi, "service", "Deep cleaning", 20_000.0, kind = "cleaning")

    /** A booking made as the app would have made it: the price taken from the wallet and held. */
    private fun booked(l: MarketStub.Listing, status: String, closedDaysAgo: Long? = null) =
        MarketStub.Booking("bk_${m.bookings.size + 100}", l, me, 1.0, l.price, null, null, "Flat in Sinza", Instant.now(), status,
            closedDaysAgo?.let { Instant.now().minus(it, ChronoUnit.DAYS) }).also {
            // The price is posted to the customer as a negative market_booking line. With TZS
            // 50,000 credited and a 10,000 booking, the balance drops to 40,000.
            host.api.post(me, "market_booking", -l.price, "TZS", l.biz.name); m.bookings += it
        }

    @Test fun browseAndSearchTheMarket() {
        discover {
            cleaning()
            m.listing(safi, "stay", "Room in Paje", 45_000.0, town = "Paje")
        }
        app.waitForText("Deep cleaning")
        app.waitForText("TZS 20,000 per visit")
        app.waitForText("Room in Paje")
        // The query is lowercase and still finds "Room in Paje", while "Deep cleaning" drops out
        // of the list.
        type("paje")
        tap("Search")
        app.waitUntil(20_000) { !app.has("Deep cleaning") }
        app.waitForText("Room in Paje")
        // Choosing Services at home after the search leaves nothing to show.
        tap("Services at home")
        app.waitForText("Nothing here yet.", substring = true)
    }

    @Test fun pharmaciesShowTheirHoursAndCall() {
        discover {
            val today = LocalDate.now(ZoneOffset.ofHours(3)).toString()
            m.listing(safi, "pharmacy", "Uhai Pharmacy", 0.0, open24h = true, phone = "0712 345 678", address = "Morogoro Rd")
            // Dawa Bora has the same single span on each of the seven days, with today's date, at
            // UTC+3, listed as off. That gives "Closed today", and the Open now filter hides it.
            m.listing(safi, "pharmacy", "Dawa Bora", 0.0, hours = MarketStub.Hours(List(7) { listOf(listOf(480, 1080)) }, off = listOf(today)))
        }
        tap("Pharmacies")
        app.waitForText("Open 24 hours")
        app.waitForText("Closed today")
        tap("Open now")
        app.waitUntil(20_000) { !app.has("Dawa Bora") }
        // Only Uhai Pharmacy is left, so this Call uses its number.
        tap("Call")
        val dial = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        // The spaces in "0712 345 678" are dropped from the dial URI.
        assertEquals("tel:0712345678", dial.data.toString())
    }

    @Test fun bookAndPayHoldsTheMoney() {
        discover { credit(host.phone, 50_000.0); cleaning() }
        tap("Deep cleaning")
        // The slot is picked for the next day at 08:00.
        tap("Next day")
        app.waitForText("08:00")
        tap("08:00")
        // A service needs to say what's to be done.
        type("ok")
        // With only "ok" as the description, paying stays disabled.
        app.onAllNodes(hasText("Book and pay TZS 20,000")).onLast().assertIsNotEnabled()
        type("Clean my flat in Sinza")
        tap("Book and pay TZS 20,000")
        authorize()
        app.waitForText("Booked. TZS 20,000 is held in your wallet.")
        // TZS 50,000 credited less the 20,000 held leaves 30,000.
        assertEquals(30_000.0, me.main.balance, 0.0)
        assertEquals("requested", m.bookings.single().status)
    }

    @Test fun aBookingsChatOpensWithTheBusiness() {
        discover { credit(host.phone, 50_000.0); cleaning() }
        tap("Deep cleaning")
        tap("Next day")
        tap("08:00")
        type("Clean my flat in Sinza")
        tap("Book and pay TZS 20,000")
        authorize()
        app.waitForText("Booked.", substring = true)
        tap("My bookings")
        // The chat with the business offers to share the customer's location.
        tap("Message and find Safi Cleaners")
        app.waitForText("Share my location")
    }

    @Test fun aTimeTakenMeanwhileIsRefused() {
        discover { credit(host.phone, 50_000.0); cleaning() }
        tap("Deep cleaning")
        tap("Next day")
        app.waitForText("08:00")
        tap("08:00")
        type("Clean my flat in Sinza")
        // Someone else books the same time before the customer pays.
        val other = host.api.addUser("+255713000222", "Neema")
        // The same slot the customer picked, the next day at 08:00, written as an ISO time at
        // UTC+3 so it matches the requested time.
        val at = LocalDate.now(ZoneOffset.ofHours(3)).plusDays(1).atTime(8, 0).atOffset(ZoneOffset.ofHours(3)).toString()
        m.bookings += MarketStub.Booking("bk_other", m.listings.single(), other, 1.0, 20_000.0, at, null, null, Instant.now())
        tap("Book and pay TZS 20,000")
        authorize()
        app.waitForText("That time was just taken. Pick another.")
        // The refused booking takes nothing: the balance stays at the TZS 50,000 credited.
        assertEquals(50_000.0, me.main.balance, 0.0)
    }

    @Test fun myBookingsCancelRefundsAndDonePaysTheBusiness() {
        lateinit var done: MarketStub.Booking
        discover {
            credit(host.phone, 50_000.0)
            booked(m.listing(safi, "service", "Window washing", 10_000.0, kind = "cleaning"), "requested")
            // Held money: TZS 50,000 less 10,000 for window washing and 20,000 for cleaning leaves
            // 20,000.
            done = booked(cleaning(), "accepted")
        }
        tap("My bookings")
        app.waitForText("Waiting for the business")
        // The requested window-washing booking is the cancellable one. Its TZS 10,000 comes back,
        // making 30,000.
        tap("Cancel booking")
        app.waitForText("Cancelled, money returned")
        assertEquals(30_000.0, me.main.balance, 0.0)
        tap("Mark as done and pay")
        authorize()
        app.waitForText("Done, paid")
        // Marking the accepted cleaning done passes its held TZS 20,000 to the business.
        assertEquals(20_000.0, safi.earned, 0.0)
        assertEquals("completed", done.status)
    }

    @Test fun aProblemReportCanBeWithdrawn() {
        lateinit var b: MarketStub.Booking
        // The booking was completed and closed two days ago.
        discover { credit(host.phone, 50_000.0); b = booked(cleaning(), "completed", closedDaysAgo = 2) }
        tap("My bookings")
        app.waitForText("Report a problem")
        tap("Report a problem")
        tap("Not done or no-show")
        type("Nobody came on the day.")
        tap("Send report")
        app.waitForText("Waiting for the business to answer")
        app.waitForText("You: Nobody came on the day.")
        // Too soon to ask Kovara: the business has three days to answer.
        assertFalse(app.has("Ask Kovara"))
        tap("Withdraw report")
        app.waitForText("Withdrawn")
        // Withdrawing sets the dispute's outcome, not its status.
        assertEquals("withdrawn", b.dispute!!.outcome)
    }

    @Test fun anAnsweredReportGoesToKovara() {
        lateinit var b: MarketStub.Booking
        discover {
            credit(host.phone, 50_000.0)
            b = booked(cleaning(), "accepted")
            // The dispute is already answered, with one message from each side and a deadline
            // three days out.
            b.dispute = MarketStub.Dispute("not_done", "answered", Instant.now(), Instant.now().plus(3, ChronoUnit.DAYS),
                mutableListOf(Triple("customer", "Nobody came.", Instant.now()), Triple("business", "We came at 8.", Instant.now())))
        }
        tap("My bookings")
        app.waitForText("Safi Cleaners: We came at 8.")
        // No paying out while a report is open.
        assertFalse(app.has("Mark as done and pay"))
        tap("Ask Kovara")
        app.waitForText("Kovara is reviewing")
        // Asking Kovara moves the dispute from answered to escalated.
        assertEquals("escalated", b.dispute!!.status)
    }
}

/**
 * Set as the app PIN in discover and tapped digit by digit in authorize.
 */
private const val PIN = "482915"
