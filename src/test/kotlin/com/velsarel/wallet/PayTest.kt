/*
 * Tests paying a person, paying a shop by its number, splitting a bill and getting paid by QR, all
 * through MainActivity against host.api. The compose rule launches the activity as soon as the
 * test starts, so given loads the API and the app PIN and then recreates the activity so that it
 * reloads with that state. It credits the customer, adds a second user who owns the shop and
 * receives transfers, and turns the app lock off so that the PIN is asked only to confirm
 * payments. Balances are read back from the API after each flow.
 */
package com.velsarel.wallet

import android.content.Context
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.velsarel.wallet.stubs.WalletApiStub
import com.velsarel.wallet.stubs.money
import com.velsarel.wallet.stubs.openShopCode
import com.velsarel.wallet.stubs.pay
import com.velsarel.wallet.stubs.payQr
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Send to a person (from the wallet or the USD account), pay a shop by its number, split a bill among several, each request followed, get paid by QR and the shop QR. */
@RunWith(RobolectricTestRunner::class)
class PayTest {
    private val host = Host(signedIn = true)
    private val app = createAndroidComposeRule<MainActivity>()
    private val ctx get() = ApplicationProvider.getApplicationContext<Context>()
    /**
     * host is outside app, so its API is ready before the activity is launched.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(host).around(app)

    /**
     * The same user receives the Send tests' money, typed in local form as 0754 000 111.
     */
    private val shopOwner = "+255754000111"

    /** A customer with money and a PIN (the app lock off), a shop to pay, then the wallet started afresh. */
    private fun given(balance: Double = 50_000.0, setup: WalletApiStub.() -> Unit = {}) {
        host.api.credit(host.phone, balance)
        host.api.addUser(shopOwner, "Neema Mushi")
        host.api.setup()
        // The PIN is stored and awaited before the activity is recreated, so that payments ask for
        // it.
        runBlocking { AppPin(ctx).set("135790") }
        Prefs(ctx).chooseAppLock(false)
        // Without recreating, the activity keeps what it loaded at launch, before this setup.
        app.activityRule.scenario.recreate()
    }
    private fun balance(phone: String) = host.api.user(phone)!!.main.balance

    /**
     * Takes the last match because a sheet lies over the page that carries the same label.
     */
    private fun tap(text: String) = app.onAllNodes(hasText(text) and hasClickAction()).onLast().performScrollTo().performClick()
    private fun type(label: String, text: String) =
        app.onNode(hasContentDescription(label) and hasSetTextAction()).run { performTextClearance(); performTextInput(text) }
    private fun pin(p: String) = p.forEach { app.onNode(hasContentDescription("$it") and hasClickAction()).performClick() }
    private fun service(title: String) {
        tap("All services")
        // The services sheet fills in after it opens, so the tile is awaited before the click.
        app.waitUntil(20_000) { app.onAllNodes(hasContentDescription(title) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        app.onAllNodes(hasContentDescription(title) and hasClickAction()).onLast().performScrollTo().performClick()
    }
    private fun scanShop() {
        service("Scan to pay")
        // single fails unless exactly one shop exists, the one created by openShopCode in given.
        type("Shop number", host.api.pay.shops.single().code)
        tap("Continue")
        app.waitForText("Neema's Duka")
    }

    @Test fun aShopIsPaidByItsNumberOnceThePinIsRight() {
        given { openShopCode(shopOwner, "Neema's Duka") }
        scanShop()
        type("Amount", "12000")
        tap("Pay TZS 12,000")
        pin("000000")
        app.waitForText("Wrong PIN", substring = true)
        // A wrong PIN takes nothing. The right one then moves 12,000, leaving 38,000 and crediting
        // the owner 12,000.
        assertEquals(50_000.0, balance(host.phone), 0.001)
        pin("135790")
        app.waitForText("Paid to Neema's Duka")
        assertEquals(38_000.0, balance(host.phone), 0.001)
        assertEquals(12_000.0, balance(shopOwner), 0.001)
    }

    /** Opens Send from the Scan & pay page once the home's accounts card (shown when USD accounts are
     *  offered) has the balance loaded. */
    private fun openSend() {
        app.waitForText("TZS 50,000")
        tap("Scan & pay")
        tap("Send")
    }

    @Test fun moneyIsSentToAPersonByTheirNumber() {
        given { usdAccounts = true }
        openSend()
        type("Phone number", "0754 000 111")
        type("Amount", "4000")
        // The send is confirmed by the PIN; 50,000 less 4,000 leaves 46,000.
        tap("Send")
        pin("135790")
        app.waitForText("TZS 4,000 paid to Neema Mushi", substring = true)
        assertEquals(46_000.0, balance(host.phone), 0.001)
        assertEquals(4_000.0, balance(shopOwner), 0.001)
    }

    @Test fun dollarsAreSentFromTheUsdAccountWithinIt() {
        given {
            usdAccounts = true
            // Both sides need a USD line for a dollar transfer to land.
            listOf(host.phone, shopOwner).forEach { user(it)!!.lines["USD"] = WalletApiStub.Line("USD") }
            credit(host.phone, 100.0, "USD")
        }
        openSend()
        // Switches the form to the USD account, so that amounts are checked against its 100
        // dollars.
        tap("USD")
        type("Phone number", "0754 000 111")
        type("Amount", "150")
        app.waitForText("USD 150.00")
        tap("Send")
        // 150 is above 100, so the send is stopped before any PIN is asked.
        app.waitForText("That's more than your available balance.")
        type("Amount", "12.50")
        app.waitForText("USD 12.50")
        tap("Send")
        pin("135790")
        app.waitForText("USD 12.50 paid to Neema Mushi", substring = true)
        assertEquals(87.5, host.api.user(host.phone)!!.lines.getValue("USD").balance, 0.001)
        assertEquals(12.5, host.api.user(shopOwner)!!.lines.getValue("USD").balance, 0.001)
        // 100 less 12.50 leaves 87.5, and the TZS wallet is untouched.
        assertEquals(50_000.0, balance(host.phone), 0.001)
    }

    @Test fun aPaymentOverTheLimitIsRefused() {
        // The balance of 6,000,000 covers 5,500,000, so only the per-transaction limit can refuse
        // it.
        given(6_000_000.0) { openShopCode(shopOwner, "Neema's Duka") }
        scanShop()
        type("Amount", "5500000")
        tap("Pay TZS 5,500,000")
        app.waitForText("per transaction.", substring = true)
        assertEquals(6_000_000.0, balance(host.phone), 0.001)
    }

    @Test fun aSplitAsksEachOtherForTheirShareAndFollowsTheRequests() {
        given()
        service("Split a bill")
        type("Phone number", "0754 000 111")
        type("Total", "10000")
        type("People, you included", "3")
        type("Phone number 2", "0754 000 222")
        // 10,000 split among 3 is 3,333.33, shown as 3,334, and only the two other people are
        // asked.
        app.waitForText("Each pays TZS 3,334")
        tap("Split")
        app.waitForText("Request for TZS 3,334 sent to 0754 000 111, 0754 000 222", substring = true)
        // Sorted by counterparty, so the order is fixed whatever order the requests were made in.
        val asked = host.api.money.collections.values.sortedBy { it.counterparty }
        assertEquals(listOf("M-Pesa · 0754 000 111" to 3334.0, "M-Pesa · 0754 000 222" to 3334.0), asked.map { it.counterparty to it.amount })
        // The first approves the prompt: the stand-in applies it when the app next checks, at the next open.
        asked[0].checks = 1
        app.activityRule.scenario.recreate()
        app.onNodeWithText("Activity").performClick()
        app.waitForText("+TZS 3,334")
        // The wait passes once the first request reads APPLIED after two checks and the second is
        // still PENDING after one.
        app.waitUntil(20_000) { asked.map { it.status to it.checks } == listOf("APPLIED" to 2, "PENDING" to 1) }
    }

    @Test fun getPaidMakesAQrAndSeesTheMoneyArrive() {
        given()
        service("Get paid")
        // Without a business account only this hint shows in place of a shop QR, and the amount QR
        // still works.
        app.waitForText("Open a business account in the Business tab to get your shop QR.")
        type("Amount", "7000")
        tap("Make QR")
        app.waitForText("Waiting for the payment…")
        // Pays the single QR the app made, as its payer would.
        host.api.payQr(host.api.pay.qrs.single().ref)
        app.waitForText("New balance", ms = 30_000)
        // 50,000 plus the 7,000 paid.
        assertEquals(57_000.0, balance(host.phone), 0.001)
    }
}
