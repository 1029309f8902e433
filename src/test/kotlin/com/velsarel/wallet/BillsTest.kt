/*
 * Robolectric UI tests drive the wallet's bill, airtime and ticket screens through Compose
 * semantics, while the server under host.api holds the money and answers the app's calls. Each
 * test first calls given, which credits the customer, applies any extra server setup, sets the PIN
 * and recreates the activity, so the screens start from that state. The helpers find nodes by text
 * or content description and click them. Balances are read back from the server afterwards to
 * check that money moved, or that it did not.
 */
package com.velsarel.wallet

import android.content.Context
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.velsarel.wallet.stubs.WalletApiStub
import com.velsarel.wallet.stubs.soldOut
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Bills and airtime, bus and ferry tickets; the directory, its weather and places are in HomeTest. */
@RunWith(RobolectricTestRunner::class)
class BillsTest {
    private val host = Host(signedIn = true)
    private val app = createAndroidComposeRule<MainActivity>()
    private val ctx get() = ApplicationProvider.getApplicationContext<Context>()
    /**
     * host is the outer rule, so it is set up before the activity rule launches MainActivity and
     * torn down after the activity closes.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(host).around(app)

    /** A customer with money and a PIN (the app lock off), then the wallet started afresh. */
    private fun given(setup: WalletApiStub.() -> Unit = {}) {
        host.api.credit(host.phone, 50_000.0)
        host.api.setup()
        runBlocking { AppPin(ctx).set("135790") }
        Prefs(ctx).chooseAppLock(false)
        // The activity is recreated last, after the credit, server setup, PIN and lock choice, so
        // the screens load with all of them in place.
        app.activityRule.scenario.recreate()
    }
    /**
     * The customer is read from the server on each access, so a balance asserted after a payment
     * is current; !! fails the test if no such user exists.
     */
    private val me get() = host.api.user(host.phone)!!

    private fun tap(text: String) = app.onNode(hasText(text) and hasClickAction()).performScrollTo().performClick()
    private fun tapLabel(label: String) {
        // A label can appear only after a load finishes, so this waits up to 20 s for it; when
        // several nodes carry the label, the last match is clicked.
        app.waitUntil(20_000) { app.onAllNodes(hasContentDescription(label) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        app.onAllNodes(hasContentDescription(label) and hasClickAction()).onLast().performScrollTo().performClick()
    }
    /**
     * The last editable field is cleared before typing, so each call replaces the previous entry
     * instead of appending to it.
     */
    private fun type(text: String) = app.onAllNodes(hasSetTextAction()).onLast().run { performTextClearance(); performTextInput(text) }
    /**
     * Enters the PIN set in given by clicking each digit's key, found by its content description.
     */
    private fun pin() = "135790".forEach { app.onNode(hasContentDescription("$it") and hasClickAction()).performClick() }
    private fun service(title: String) {
        tap("All services")
        tapLabel(title)
    }

    @Test fun aBillIsPaidFromTheWalletAndSettlesAsTheAppPolls() {
        given()
        service("Bills & airtime")
        tapLabel("LUKU electricity")
        type("04012345678")
        tap("Continue")
        app.waitForText("Juma Hassan · 04012345678")
        type("10000")
        tap("Pay TZS 10,000 from wallet")
        pin()
        app.waitForText("Your token", ms = 15_000)
        app.onNode(hasText("Paid to LUKU electricity")).assertExists()
        // 50,000 credited in given, less the 10,000 paid, leaves 40,000.
        assertEquals(40_000.0, me.main.balance, 0.001)
    }

    @Test fun aBillIsCheckedBeforeMoneyMoves() {
        given()
        service("Bills & airtime")
        tapLabel("DStv")
        type("999")
        tap("Continue")
        app.waitForText("DStv has no account 999.")
        // While the account is checked, Back can't change the biller under its answer.
        val answer = CountDownLatch(1)
        // The original validate handler is taken before the route is replaced. The wrapper then
        // blocks on the latch for up to 10 s and hands the call to that handler, not to itself.
        val validate = host.api.handler("POST", "api/v1/bills/validate")!!
        host.api.route("POST", "api/v1/bills/validate") { answer.await(10, TimeUnit.SECONDS); validate(this) }
        type("7012345678")
        tap("Continue")
        app.waitForText("Checking\u2026")
        app.onNode(hasText("Back") and hasClickAction()).assertDoesNotExist()
        // Releasing the latch lets the held validation answer once the Checking state and the
        // missing Back button have been seen.
        answer.countDown()
        app.waitForText("Baraka Mollel · 7012345678")
        // Three amounts are refused before any money moves: 10.5 is not whole, 1,000 is below the
        // 5,000 minimum, and 60,000 is under the 500,000 maximum but above the 50,000 balance.
        type("10.5")
        app.waitForText("Whole shillings only.")
        app.onNode(hasText("Pay from wallet")).assertIsNotEnabled()
        type("1000")
        tap("Pay TZS 1,000 from wallet")
        app.waitForText("Enter between TZS 5,000 and TZS 500,000.")
        type("60000")
        tap("Pay TZS 60,000 from wallet")
        app.waitForText("Not enough balance. Available: TZS 50,000")
        assertEquals(50_000.0, me.main.balance, 0.001)
    }

    @Test fun aBusSeatIsBookedAndConfirmed() {
        given()
        service("Bus & ferry tickets")
        app.waitForText("Find trips")
        tap("Find trips")
        app.waitForText("Shabiby · Luxury")
        tapLabel("07:00 Shabiby")
        app.waitForText("Choose your seat")
        tapLabel("Seat 3")
        tap("Pay TZS 18,000 from wallet")
        pin()
        app.waitForText("Show this QR code when you board.", ms = 15_000)
        // 50,000 less the 18,000 fare for seat 3.
        assertEquals(32_000.0, me.main.balance, 0.001)
        // The seat is now taken for the next customer.
        tap("My tickets")
        app.waitForText("Confirmed")
    }

    @Test fun aSoldOutTripAndAShortNameCannotBeBooked() {
        // The trip id is built from today's date in TicketTime.eat, so the sold-out mark applies
        // to a departure listed today.
        val trip = "dep_dar_aru_${java.time.LocalDate.now(TicketTime.eat)}_7"
        given { soldOut += trip }
        service("Bus & ferry tickets")
        app.waitForText("Find trips")
        tap("Find trips")
        app.waitForText("Sold out")
        app.onNode(hasContentDescription("07:00 Shabiby")).assertIsNotEnabled()
        soldOut -= trip
        tapLabel("14:00 Kilimanjaro Express")
        tapLabel("Seat 1")
        // "A " goes into the first editable field, and with that too-short name the Pay button
        // stays off.
        app.onAllNodes(hasSetTextAction())[0].run { performTextClearance(); performTextInput("A ") }
        app.onNode(hasText("Pay TZS 20,000 from wallet")).assertIsNotEnabled()
    }
}
