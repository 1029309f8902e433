/*
 * Drives MainActivity through adding, withdrawing, transferring, sending abroad and converting
 * money against host.api, then checks the balances and activity lines the API ends with. The start
 * and open helpers run the setup lambda on the API before they build the activity, so the app's
 * first load already sees the configured rates, corridors and credits. Nodes are found by text or
 * content description, and the last match is taken because an open sheet sits over the home
 * screen. Payments are confirmed in authorize by pressing each digit of PIN, the same PIN that
 * Host was given.
 */
package com.velsarel.wallet

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.velsarel.wallet.stubs.WalletApiStub
import com.velsarel.wallet.stubs.money
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Moving money: add (mobile money, a wallet abroad, card), withdraw, transfer, send abroad, convert, USD account. */
@RunWith(RobolectricTestRunner::class)
class MoveMoneyTest {
    private val host = Host(signedIn = true, pin = PIN)
    private val app = createEmptyComposeRule()
    /**
     * host is the outer rule, so its API exists before the compose rule starts. The empty compose
     * rule launches nothing, which leaves the launch to start.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(host).around(app)
    private val ctx get() = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Looks the signed-in user up again on each read, so assertions see the balances the API holds
     * at that moment; the !! fails the test if the user is gone.
     */
    private val me get() = host.api.user(host.phone)!!
    /**
     * Kept so that payOnTheCardPage can read the intents this activity started.
     */
    private lateinit var activity: MainActivity

    /** Sets up the stand-in with [setup], then opens the app (its PIN confirms payments). */
    private fun start(setup: WalletApiStub.() -> Unit = {}) {
        // Runs first because the activity fetches balances and rates as it opens, and data added
        // after the launch would miss that first load.
        host.api.setup()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    // The open sheet lies over the home screen, so the last match is the one on top.
    private fun tap(text: String) = app.onAllNodes(hasText(text) and hasClickAction()).onLast().apply { runCatching { performScrollTo() } }.performClick()
    /**
     * Replaces any text already in the field, so a second call on the same field overwrites the
     * earlier value.
     */
    private fun type(field: String, text: String) = app.onAllNodes(hasContentDescription(field) and hasSetTextAction()).onLast().performTextReplacement(text)
    /** The [i]th text field of the sheet (its V29 fields name no description). */
    private fun type(i: Int, text: String) = app.onAllNodes(hasSetTextAction())[i].performScrollTo().performTextReplacement(text)
    /**
     * Waits for the prompt first, because the keypad keys only exist once it is shown, then
     * presses the keys for each digit of PIN in order.
     */
    private fun authorize() {
        app.waitForText("Enter your PIN")
        PIN.forEach { d -> app.onNode(hasContentDescription(d.toString()) and hasClickAction()).performClick() }
    }
    /**
     * Waits for the home action before tapping it, since it appears only after the activity has
     * loaded.
     */
    private fun open(action: String, setup: WalletApiStub.() -> Unit = {}) {
        start(setup)
        app.waitForText(action)
        tap(action)
    }

    /**
     * The fee comes from topUpPercent on the API: 3% of 10,000 is 300, so 9,700 must appear on the
     * receipt and in the stored balance.
     */
    @Test fun addMoneyFromMobileMoneyAtTheServersFee() {
        open("Add money") { topUpPercent = 3.0 }
        app.waitForText("Mixx by Yas number that pays")
        type(1, "10000")
        tap("Review top-up")
        app.waitForText("Fee (3%)")
        tap("Send prompt for TZS 10,000")
        // The poll sees the prompt approved; the fee is the server's 3%.
        app.waitForText("Top-up received", ms = 20_000)
        app.waitForText("TZS 9,700")
        assertEquals(9_700.0, me.main.balance, 0.001)
    }

    @Test fun addMoneyFromAWalletAbroadAtTheQuotedRate() {
        // A KES corridor with topUp set is what puts the foreign wallet among the add-from
        // choices.
        open("Add money") { corridors += WalletApiStub.Corridor("KES", "KE", send = true, topUp = true) }
        app.onNodeWithContentDescription("Add from", substring = true).performClick()
        tap("🇰🇪 M-Pesa (Kenyan)")
        type(0, "0712 345 678")
        type(1, "100")
        // 100 KES at 20 TZS, less the 2.5% conversion.
        app.waitForText("You receive TZS 1,950", substring = true)
        tap("Review top-up")
        tap("Send prompt for KES 100")
        app.waitForText("Top-up received", ms = 20_000)
        // 100 × 20 gives 2,000 TZS, and taking 2.5% (50) off leaves 1,950.
        assertEquals(1_950.0, me.main.balance, 0.001)
    }

    @Test fun addMoneyByCardOnThePaymentPage() {
        open("Add money")
        app.onNodeWithContentDescription("Add from", substring = true).performClick()
        tap("🇪🇺 Card in euros (EUR)")
        // €20 at the card rate (2,850 less 3.5%) is TZS 55,005.
        app.waitForText("TZS 55,005")
        payOnTheCardPage("Pay €20.00 by card")
        assertEquals(55_005.0, me.main.balance, 0.001)
    }

    @Test fun addMoneyByDollarCardAtTheLiveRate() {
        // This rate is set on the API before launch, and the test waits until the app holds it
        // before it picks the card.
        open("Add money") { money.tzsPer["USD"] = 2_700.0 }
        // The rate is fetched as the wallet opens.
        app.waitUntil(20_000) { Pesa.tzsPerUsd == 2_700.0 }
        app.onNodeWithContentDescription("Add from", substring = true).performClick()
        tap("🇺🇸 Card in US dollars (USD)")
        // $20 at the live rate (2,700 less 3.5%) is TZS 52,110.
        app.waitForText("TZS 52,110")
        payOnTheCardPage("Pay $20.00 by card")
        // 2,700 less 3.5% is 2,605.5 a dollar, and 20 dollars make the 52,110 credited.
        assertEquals(52_110.0, me.main.balance, 0.001)
    }

    /**
     * Taps the pay button, waits for the app to open the payment page as a VIEW intent, then
     * completes that page itself by POSTing to its URL.
     */
    private fun payOnTheCardPage(pay: String) {
        tap(pay)
        val started = shadowOf(activity)
        var page: String? = null
        // Each poll drains the queue of activities started so far and keeps the URL of the first
        // VIEW intent. The loop repeats because that intent can be started some time after the
        // tap.
        app.waitUntil(20_000) { page = generateSequence { started.nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW }?.dataString; page != null }
        // The card page completes the payment; the app's poll sees it.
        (URL(page!!).openConnection() as HttpURLConnection).run { requestMethod = "POST"; responseCode; disconnect() }
        app.waitForText("Top-up received", ms = 30_000)
    }

    /**
     * The withdrawal fee is 2.5%: 20,000 plus 500 is 20,500, more than the 20,000 held. Then 5,000
     * plus 125 is 5,125, which leaves 14,875.
     */
    @Test fun withdrawToMobileMoneyWithTheFeeOnTopButNotPastTheBalance() {
        open("Withdraw") { credit(host.phone, 20_000.0) }
        app.waitForText("TZS 20,000")
        // 20,000 and its 500 fee are more than the wallet holds.
        type(1, "20000")
        app.waitForText("Not enough balance. Available: TZS 20,000")
        type(1, "5000")
        tap("Review withdrawal")
        app.waitForText("TZS 5,125")
        tap("Withdraw")
        authorize()
        app.waitForText("Withdrawal sent", ms = 20_000)
        assertEquals(14_875.0, me.main.balance, 0.001)
    }

    @Test fun transferToAnotherWalletWithinTheBalanceAndLimits() {
        open("Move money") { addUser("0754 000 111", "Neema Said"); credit(host.phone, 10_000.0) }
        type("Recipient's mobile number", "0754 000 111")
        // Each call fills the amount, taps send and enters the PIN. The two refused attempts leave
        // the balance as it was.
        fun send(amount: String) { type("Amount", amount); tap("Send transfer"); authorize() }
        // 6,000,000 is above the 5,000,000 per-transaction cap.
        send("6000000")
        app.waitForText("Max TZS 5,000,000 per transaction.")
        // 20,000 is within the cap but above the 10,000 balance.
        send("20000")
        app.waitForText("Not enough balance", substring = true)
        send("4000")
        app.waitForText("→ Neema Said")
        // 10,000 less the one accepted 4,000 leaves 6,000.
        assertEquals(6_000.0, me.main.balance, 0.001)
        // Both activities show it.
        assertEquals(listOf(-4_000.0), me.txns.filter { it.lineType == "internal_balance_transfer_outgoing" }.map { it.amount })
        // The recipient's lines are read back through the number written without spaces.
        assertEquals(listOf(4_000.0), host.api.user("0754000111")!!.txns.map { it.amount })
    }

    @Test fun sendAbroadToAMobileWalletAtTheQuotedRate() {
        // Opened through Scan & pay, not open, because the send-abroad entry is reached from that
        // page. A corridor with send set but not topUp is enough to offer it.
        start { corridors += WalletApiStub.Corridor("KES", "KE", send = true, topUp = false); credit(host.phone, 20_000.0) }
        app.waitForText("Scan & pay")
        tap("Scan & pay")
        // The corridor buttons appear only after the corridors load, so the test waits for them
        // before scrolling to one.
        app.waitUntil(20_000) { app.onAllNodes(hasContentDescription("Send to KES")).fetchSemanticsNodes().isNotEmpty() }
        app.onNode(hasContentDescription("Send to KES")).performScrollTo().performClick()
        type("Recipient phone", "0712 345 678")
        type("Amount", "10000")
        // 10,000 TZS at 20 a shilling, less the 2.5% conversion, by M-Pesa.
        app.waitForText("KES 487.50")
        tap("Review")
        tap("Confirm & pay")
        authorize()
        app.waitForText("Delivered", ms = 20_000)
        // The TZS side is taken whole: 20,000 less 10,000.
        assertEquals(10_000.0, me.main.balance, 0.001)
        assertEquals(listOf(-10_000.0), me.txns.filter { it.lineType == "remittance_out" }.map { it.amount })
    }

    @Test fun convertAsksForANewQuoteWhenTheRateMoved() {
        open("Move money") {
            usdAccounts = true
            // Giving the user a USD line lets Convert open straight to its form, whereas
            // openAUsdAccount shows the prompt it gets without one.
            me.lines["USD"] = WalletApiStub.Line("USD")
            credit(host.phone, 300_000.0)
        }
        tap("Convert")
        type("Amount", "260000")
        // 260,000 less the 1.5% fee, at 2,600 a dollar.
        app.waitForText("USD 98.50")
        // The rate changes after the 98.50 quote is shown, so the first convert is sent with a
        // stale quote.
        host.api.money.tzsPer["USD"] = 2_700.0
        tap("Convert TZS 260,000.00")
        authorize()
        // Refused (409), it quotes again at the new rate; that quote converts.
        app.waitForText("USD 94.85")
        tap("Convert TZS 260,000.00")
        authorize()
        app.waitForText("Conversion done")
        // 260,000 less 1.5% is 256,100, and 256,100 / 2,700 is about 94.85. The TZS balance is
        // 300,000 less 260,000.
        assertEquals(94.85, me.lines.getValue("USD").balance, 0.001)
        assertEquals(40_000.0, me.main.balance, 0.001)
    }

    @Test fun openAUsdAccount() {
        open("Move money") { usdAccounts = true }
        tap("Convert")
        app.waitForText("Open a USD account to convert between TZS and USD.")
        app.onAllNodes(hasContentDescription("Open a USD account") and hasClickAction()).onLast().performClick()
        app.waitForText("Convert from")
        // getValue throws if no USD line was created, so this also checks that the account exists;
        // a new account starts at exactly zero.
        assertEquals(0.0, me.lines.getValue("USD").balance, 0.0)
    }
}

/**
 * Entered digit by digit in authorize, and passed to Host so that the app accepts it.
 */
private const val PIN = "482915"
