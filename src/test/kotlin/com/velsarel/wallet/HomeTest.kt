/*
 * Exercises the wallet's main screens under Robolectric: Home's balance and accounts, the Activity
 * tab and search, the services sheet and its gates, the notification bell, the sign-in tour, and
 * the Explore directory with its weather card. The compose rule launches MainActivity before each
 * test body runs. given therefore applies the test's stub and preference setup and then recreates
 * the activity, so it loads that state. Tests that skip given run against the stub as Host leaves
 * it. Assertions read both the screen and the stub, such as notices marked read or stored
 * preferences.
 */
package com.velsarel.wallet

import android.content.Context
import android.provider.Settings
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.velsarel.wallet.stubs.WalletApiStub
import com.velsarel.wallet.stubs.money
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Accounts and the balance, the Home and Activity tabs, search, services and their gates, notifications, the weather card, a place. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private val host = Host(signedIn = true)
    private val app = createAndroidComposeRule<MainActivity>()
    private val ctx get() = ApplicationProvider.getApplicationContext<Context>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(host).around(app)

    /** Sets the server and device up, then starts the wallet afresh on them. */
    private fun given(setup: WalletApiStub.() -> Unit) {
        host.api.setup()
        // Without the recreate, the already running activity would keep what it loaded before
        // setup.
        app.activityRule.scenario.recreate()
    }
    private val me get() = host.api.user(host.phone)!!

    /** Taps what shows [text]; [scroll] first brings it into view in its scrolling page. */
    private fun tap(text: String, scroll: Boolean = true) = app.tapWhenStill(hasText(text) and hasClickAction(), scroll)
    private fun tab(name: String) = app.onNodeWithText(name).performClick()
    /**
     * Counts every node with the text, across stacked sheets as well as the tab below them.
     */
    private fun count(text: String) = app.onAllNodesWithText(text).fetchSemanticsNodes().size

    @Test fun homeShowsTheAccountsAndTheirDetail() {
        // USD accounts are turned on, with USD 100 beside TZS 25,000 in main and a rate of 2,700
        // TZS per dollar.
        given { usdAccounts = true; money.tzsPer["USD"] = 2_700.0; credit(host.phone, 25_000.0); me.lines["USD"] = WalletApiStub.Line("USD", 100.0) }
        app.waitForText("TZS 25,000")
        // The total is only checked once Pesa holds the stub's rate; otherwise it could still use
        // an older one.
        app.waitUntil(20_000) { Pesa.tzsPerUsd == 2_700.0 }
        tap("All accounts")
        // Total wealth counts the USD account at the live rate.
        app.waitForText("TZS 295,000")
        tap("Main account")
        app.waitForText("Available")
        app.onNodeWithText("Get help with this").assertExists()
    }

    @Test fun aHiddenBalanceShowsDots() {
        // The hide preference is set before the recreate, so the first frame already hides the
        // balance.
        given { usdAccounts = true; credit(host.phone, 25_000.0); Prefs(ctx).setHide(true) }
        app.waitForText("Main wallet")
        // With USD accounts on, both amounts shown are replaced by dots, giving two matches.
        assertEquals(2, count("••••"))
        assertFalse(app.has("TZS 25,000"))
    }

    @Test fun homeShowsTheBalanceAndTheEyeHidesIt() {
        given { credit(host.phone, 25_000.0) }
        app.waitForText("TZS 25,000")
        app.onNodeWithText("Your balance").assertExists()
        app.onNodeWithContentDescription("Hide balance").performClick()
        app.waitForText("••••")
        assertFalse(app.has("TZS 25,000"))
        // Kept after a restart; the eye shows it again.
        app.activityRule.scenario.recreate()
        app.waitForText("••••")
        app.onNodeWithContentDescription("Show balance").performClick()
        app.waitForText("TZS 25,000")
    }

    @Test fun activityListsALineAndOpensItsReceipt() {
        // A line of type qr_payment, so Activity lists it under its counterparty's name.
        given { credit(host.phone, 5_000.0, lineType = "qr_payment", counterparty = "Baraka Shop") }
        tab("Activity")
        app.waitForText("Baraka Shop")
        tap("Baraka Shop")
        app.waitForText("Receipt")
        // The receipt shows the id of the stub's only transaction.
        app.onNodeWithText(me.txns.single().id).assertExists()
    }

    @Test fun searchFindsALine() {
        given {
            credit(host.phone, 5_000.0, lineType = "qr_payment", counterparty = "Baraka Shop")
            credit(host.phone, 7_000.0, lineType = "qr_payment", counterparty = "Zawadi Salon")
        }
        tab("Activity")
        app.waitForText("Zawadi Salon")
        app.onNodeWithContentDescription("Search").performClick()
        app.waitForText("People & merchants")
        app.onNode(hasSetTextAction()).performTextInput("zawadi")
        // The sheet lists only the match; the tab below it still shows both.
        app.waitUntil(20_000) { count("Baraka Shop") == 1 }
        assertEquals(2, count("Zawadi Salon"))
        // The last clickable match is the sheet's row, drawn above the tab.
        app.onAllNodes(hasText("Zawadi Salon") and hasClickAction()).onLast().performClick()
        app.waitForText("Receipt")
    }

    @Test fun servicesOpenTheirSheetAndAClosedOneIsComingSoon() {
        // The loans service is switched off on the stub.
        given { setService("loans", false) }
        tap("All services")
        app.waitForText("Everything you can do", substring = true)
        // Once the gates are checked, a service that answers opens; one whose check fails stays off.
        app.waitUntil(20_000) { app.onAllNodes(hasContentDescription("Pots")).fetchSemanticsNodes().isNotEmpty() }
        app.onNodeWithContentDescription("Friend loans, Coming soon").assertIsNotEnabled()
        app.onNodeWithContentDescription("Proof of income").performScrollTo().performClick()
        app.waitForText("A statement of the money you received", substring = true)
        // The tap counts towards the home shortcuts' order.
        assertEquals("INCOME:1", ctx.getSharedPreferences("velsarel_local", Context.MODE_PRIVATE).getString("serviceUse", ""))
    }

    @Test fun theBellListsNoticesAndMarksThemRead() {
        given {
            notify(host.phone, "Money in", "You received TZS 5,000.", kind = "money_in", tab = "transfers")
            notify(host.phone, "Welcome", "Your wallet is ready.")
        }
        // The bell's description carries the unread count: two notices gives "2 unread".
        app.waitUntil(20_000) { app.onAllNodes(hasContentDescription("Notifications, 2 unread")).fetchSemanticsNodes().isNotEmpty() }
        app.onNodeWithContentDescription("Notifications, 2 unread").performClick()
        app.waitForText("Welcome")
        // A row without a link only clears its dot; the server hears of it.
        tap("Welcome")
        // Tapping Welcome marks only that notice read on the stub, leaving Money in unread.
        app.waitUntil(20_000) { me.notices.count { !it.read } == 1 }
        tap("Mark all read", scroll = false)
        app.waitUntil(20_000) { me.notices.none { !it.read } }
        // A row that names a tab opens it.
        tap("Money in")
        // The transfers tab named by the notice is open.
        app.waitForText("People, merchants, types, amounts")
        assertTrue(me.notices.all { it.read })
    }

    @Test fun theWelcomeTourFollowsASignInOnce() {
        // The session is cleared before the recreate, so the wallet starts at sign-in.
        given { Session(ctx).clear() }
        app.onNode(hasSetTextAction()).performTextInput("0712 345 678")
        app.onNodeWithText("Send code").performClick()
        app.waitForText("Enter the code")
        // The one-time code is taken from the stub, which records the last code sent to each
        // phone.
        app.onNode(hasSetTextAction()).performTextInput(host.api.lastCode(host.phone)!!)
        app.onNodeWithText("Sign in").performClick()
        app.waitForText("Send and get paid")
        tap("Next", scroll = false)
        app.waitForText("Everyday services")
        tap("Skip", scroll = false)
        app.waitUntil(20_000) { !app.has("Everyday services") }
        // Skipping from the second page still records the tour as seen.
        assertTrue(Prefs(ctx).tourSeen)
    }

    @Test fun exploreOpensTheDirectoryWithTheWeatherThere() {
        tab("Explore")
        app.waitForText("Places near you")
        tap("Places near you")
        app.waitForText("Directory")
        // Without location, the weather of the default city; location is asked for once.
        app.waitForText("Local weather")
        // Declining location leaves the card on the default city.
        app.onNodeWithText("Not now").performClick()
        app.waitForText("Use my location")
        assertTrue(app.has("Dar es Salaam"))
        app.waitForText("31°", substring = true)
        app.onNode(hasText("Use my location") and hasClickAction()).performScrollTo().performClick()
        // Drains every started intent until none is left, since other activities may be started
        // before the settings one.
        val started = generateSequence { shadowOf(app.activity).nextStartedActivity }.map { it.action }.toList()
        assertTrue(started.toString(), Settings.ACTION_APPLICATION_DETAILS_SETTINGS in started)
    }

    @Test fun theWeatherFollowsTheChosenCity() {
        tab("Explore")
        tap("Places near you")
        app.waitForText("Local weather")
        app.onNodeWithText("Not now").performClick()
        app.waitForText("31°", substring = true)
        // The city chooser is only tapped once it is enabled.
        app.tapWhenStill(hasContentDescription("Choose a city") and isEnabled())
        tap("Arusha", scroll = false)
        // Choosing Arusha reloads the card with that city's weather.
        app.waitForText("22°", substring = true)
    }

    // Tall enough that the places show below the weather without scrolling the list.
    @Config(qualifiers = "w360dp-h1600dp")
    @Test fun aPlaceIsCalledOrPaidByItsCode() {
        tab("Explore")
        tap("Places near you")
        app.waitForText("Local weather")
        app.onNodeWithText("Not now").performClick()
        app.waitForText("Duka la Dawa Kariakoo")
        tap("Duka la Dawa Kariakoo")
        app.waitForText("Msimbazi St, Kariakoo")
        tap("Call")
        // Collects the data URI of every started intent. The list must be exactly the place's tel:
        // link, so Call starts nothing else with data.
        val opened = generateSequence { shadowOf(app.activity).nextStartedActivity }.mapNotNull { it.data?.toString() }.toList()
        assertEquals(listOf("tel:+255712000111"), opened)
        tap("Pay")
        // Its code is looked up at once; this one has no shop behind it.
        app.waitForText("No shop has that number. Check it and try again.")
    }
}
