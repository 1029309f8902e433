/*
 * Covers money with a purpose, friend loans and family allowances through MainActivity against
 * host.api. An inline rule runs after host and before the launch. It adds B and C, credits the
 * signed-in user and B 100,000 each, and registers a school shop owned by C, so each test starts
 * from those balances. Other customers act through asUser, which calls the API as that phone's app
 * would, and the signed-in user also uses it to reach a starting state quickly. Each test then
 * drives the screens and checks their text and the balances the API holds.
 */
package com.velsarel.wallet

import android.content.Context
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.velsarel.wallet.stubs.addShop
import com.velsarel.wallet.stubs.mchezoAs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Money with a purpose, friend loans and family allowances, through MainActivity against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class PurposeTest {
    /**
     * The same PIN is entered by pin() to confirm each payment.
     */
    private val host = Host(signedIn = true, pin = "482915")
    private val app = createAndroidComposeRule<MainActivity>()
    private val ctx get() = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Runs between host and app, so the users, credits and shop exist before the activity's first
     * load.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(host).around(object : ExternalResource() {
        override fun before() {
            host.api.addUser(B, "Baraka Mushi"); host.api.addUser(C, "Chausiku Ali")
            host.api.credit(host.phone, 100_000.0); host.api.credit(B, 100_000.0)
            // The shop has number 1234567, is of kind school and is owned by C, so payments there
            // land in C's balance.
            host.api.addShop("1234567", "Shule ya Upendo", "school", C)
        }
    }).around(app)

    private fun balance(phone: String) = host.api.user(phone)!!.main.balance
    /** Calls the stand-in as [phone]'s app would; the other customers act through it. */
    private fun asUser(phone: String, method: String, path: String, body: Map<String, Any?>? = null) = host.api.mchezoAs(phone, method, path, body) as Map<*, *>

    /**
     * onNode needs exactly one match, so each label tapped through this helper must be unique on
     * screen.
     */
    private fun tap(text: String) = app.onNode(hasText(text) and hasClickAction()).performScrollTo().performClick()
    private fun inDialog(text: String) = app.onNode(hasText(text) and hasAnyAncestor(isDialog()))
    /**
     * Fields are found by their placeholder text.
     */
    private fun type(placeholder: String, text: String) = app.onNode(hasText(placeholder) and hasSetTextAction()).performTextInput(text)
    /**
     * Replaces the field's text, so a second amount overwrites the first.
     */
    private fun amount(label: String, text: String) = app.onNode(hasContentDescription(label) and hasSetTextAction()).performTextReplacement(text)
    private fun pin() {
        app.waitForText("Enter your PIN")
        "482915".forEach { app.onNode(hasContentDescription(it.toString()) and hasClickAction()).performClick() }
    }

    /** Home → All services → [service]; [shows] is what the sheet shows once loaded. */
    private fun open(service: String, shows: String) {
        app.waitForText("All services")
        // Takes the first of possibly several matching labels.
        app.onAllNodesWithText("All services").onFirst().performScrollTo().performClick()
        app.waitUntil(20_000) { app.onAllNodes(hasContentDescription(service) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        // The service tiles fill in after the sheet opens, so the tile is awaited above before it
        // is scrolled to and clicked.
        app.onNode(hasContentDescription(service) and hasClickAction()).performScrollTo().performClick()
        app.waitForText(shows, substring = true)
    }

    private fun gift(from: String, to: String, purpose: String, amount: Int) =
        asUser(from, "POST", "api/v1/purpose", mapOf("phone" to to, "amount" to amount, "purpose" to purpose, "days" to 30))

    @Test fun sendingMoneyWithAPurposeTakesItFromTheWalletAndListsIt() {
        open("Money with a purpose", "Nobody has sent you")
        tap("Send money with a purpose")
        type("Receiver's mobile number", B)
        tap("Medicine")
        // More than the wallet holds is stopped before the PIN.
        amount("Amount", "200000")
        tap("Send TZS 200,000")
        // 200,000 is above the 100,000 held, so it is stopped before any PIN is asked.
        app.waitForText("Not enough balance. Available: TZS 100,000")
        amount("Amount", "20000")
        tap("Send TZS 20,000")
        pin()
        app.waitForText("Sent to Baraka Mushi")
        // 100,000 less the 20,000 gift.
        assertEquals(80_000.0, balance(host.phone), 0.01)
        // Takes the last Done because the result sheet lies over the page.
        app.onAllNodes(hasText("Done") and hasClickAction()).onLast().performClick()
        tap("Sent")
        app.waitForText("To Baraka Mushi")
    }

    @Test fun aGiftToANumberWithoutAnAccountIsRefused() {
        open("Money with a purpose", "Nobody has sent you")
        tap("Send money with a purpose")
        type("Receiver's mobile number", "0719999999")
        amount("Amount", "10000")
        tap("Send TZS 10,000")
        pin()
        app.waitForText("There's no VelsaRel account with that number.")
        // The number has no account, so the refusal comes after the PIN and the balance stays at
        // 100,000.
        assertEquals(100_000.0, balance(host.phone), 0.01)
    }

    @Test fun aGiftIsSpentAtAShopFoundByItsNumber() {
        gift(B, host.phone, "school", 30_000)
        open("Money with a purpose", "From Baraka Mushi")
        // Only the sender may take a gift back.
        assertFalse(app.has("Take back what's left"))
        tap("Pay a shop")
        type("Or type the 7-digit shop number", "1234567")
        tap("Find shop")
        app.waitForText("Shule ya Upendo")
        amount("Amount", "10000")
        tap("Pay TZS 10,000")
        pin()
        app.waitForText("Paid to Shule ya Upendo")
        app.onNodeWithText("TZS 20,000 left").assertExists()
        // 30,000 less 10,000 leaves 20,000, and the school owner receives the 10,000.
        assertEquals(10_000.0, balance(C), 0.01)
    }

    @Test fun aGiftIsNotSpentOverWhatIsLeftNorAtAShopOfAnotherKind() {
        gift(B, host.phone, "medicine", 5_000)
        open("Money with a purpose", "From Baraka Mushi")
        tap("Pay a shop")
        type("Or type the 7-digit shop number", "1234567")
        tap("Find shop")
        app.waitForText("Shule ya Upendo")
        amount("Amount", "8000")
        tap("Pay TZS 8,000")
        // 8,000 is above the 5,000 left, so it is stopped before the PIN.
        app.waitForText("Only TZS 5,000 is left.")
        amount("Amount", "5000")
        tap("Pay TZS 5,000")
        pin()
        app.waitForText("Medicine money can't be spent at Shule ya Upendo.")
        // The full 5,000 passes the amount check but is refused for the shop's kind after the PIN,
        // so C receives nothing.
        assertEquals(0.0, balance(C), 0.01)
    }

    @Test fun takingAGiftBackReturnsWhatIsLeft() {
        // The gift made through the API takes 25,000, leaving 75,000.
        gift(host.phone, B, "food", 25_000)
        open("Money with a purpose", "Nobody has sent you")
        tap("Sent")
        app.waitForText("To Baraka Mushi")
        tap("Take back what's left")
        inDialog("Take back what's left?").assertExists()
        inDialog("Take it back").performClick()
        app.waitForText("Returned to the sender")
        // None of the gift was spent, so all 25,000 comes back and the balance returns to 100,000.
        assertEquals(100_000.0, balance(host.phone), 0.01)
    }

    @Test fun anOfferedLoanWaitsForTheFriend() {
        open("Friend loans", "You don't owe anyone.")
        tap("Lend to a friend")
        type("Friend's mobile number", B)
        amount("Amount", "50000")
        // Sets the share of the friend's incoming money that goes to repayment.
        tap("30%")
        tap("Offer TZS 50,000")
        pin()
        app.waitForText("Offer sent to Baraka Mushi")
        app.onAllNodes(hasText("Done") and hasClickAction()).onLast().performClick()
        tap("I lent")
        app.waitForText("Lent to Baraka Mushi")
        app.onNodeWithText("30% of money received goes back").assertExists()
        // An offer moves no money until the friend accepts.
        assertEquals(100_000.0, balance(host.phone), 0.01)
    }

    @Test fun acceptingAnOfferPaysTheLoanOut() {
        // B offers 40,000 with a 20% share, and the signed-in user accepts it on screen.
        asUser(B, "POST", "api/v1/loans", mapOf("phone" to host.phone, "amount" to 40_000, "share" to 20))
        open("Friend loans", "From Baraka Mushi")
        tap("Accept")
        app.waitForText("TZS 0 repaid so far")
        assertEquals(140_000.0, balance(host.phone), 0.01)
        // Acceptance moves the 40,000: 100,000 becomes 140,000 and B's 100,000 becomes 60,000.
        assertEquals(60_000.0, balance(B), 0.01)
    }

    @Test fun repayingLowersWhatIsOwedAndZeroIsNotTaken() {
        asUser(B, "POST", "api/v1/loans", mapOf("phone" to host.phone, "amount" to 40_000, "share" to 20))
        // Reads the loan id from the borrower's list, then accepts through the API so the loan is
        // already running.
        val id = ((asUser(host.phone, "GET", "api/v1/loans")["loans"] as List<*>)[0] as Map<*, *>)["id"]
        asUser(host.phone, "POST", "api/v1/loans/$id/accept")
        open("Friend loans", "From Baraka Mushi")
        tap("Repay now")
        app.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("0")
        inDialog("Pay").performClick()
        // After a zero amount the dialog is still open, so nothing was taken.
        inDialog("Pay back now").assertExists()
        app.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement("15000")
        inDialog("Pay").performClick()
        pin()
        app.waitForText("TZS 15,000 repaid so far")
        // B's 60,000 after the loan plus the 15,000 repaid.
        assertEquals(75_000.0, balance(B), 0.01)
    }

    @Test fun aShareOfWhatTheBorrowerReceivesRepaysTheLoan() {
        asUser(B, "POST", "api/v1/loans", mapOf("phone" to host.phone, "amount" to 40_000, "share" to 20))
        val id = ((asUser(host.phone, "GET", "api/v1/loans")["loans"] as List<*>)[0] as Map<*, *>)["id"]
        asUser(host.phone, "POST", "api/v1/loans/$id/accept")
        // 20% of this 50,000 credit, 10,000, goes to B, which takes B from 60,000 to 70,000.
        host.api.credit(host.phone, 50_000.0)
        open("Friend loans", "From Baraka Mushi")
        app.waitForText("TZS 10,000 repaid so far")
        assertEquals(70_000.0, balance(B), 0.01)
    }

    @Test fun aLenderForgivesWhatIsLeft() {
        // The signed-in user lends B 30,000 with a 10% share, and B accepts through the API.
        asUser(host.phone, "POST", "api/v1/loans", mapOf("phone" to B, "amount" to 30_000, "share" to 10))
        val id = ((asUser(B, "GET", "api/v1/loans")["loans"] as List<*>)[0] as Map<*, *>)["id"]
        asUser(B, "POST", "api/v1/loans/$id/accept")
        open("Friend loans", "You don't owe anyone.")
        tap("I lent")
        tap("Forgive")
        inDialog("Forgive this loan?").assertExists()
        inDialog("Forgive").performClick()
        app.waitForText("Forgiven")
    }

    @Test fun aMonthlyAllowanceSetsTheFirstMonthAside() {
        // Shows the empty state before any allowance is set up.
        open("Family allowance", "No allowances yet.")
        tap("Add a family member")
        type("Family member's mobile number", C)
        amount("Every month", "30000")
        tap("Give TZS 30,000 a month")
        pin()
        app.waitForText("Chausiku Ali gets their allowance")
        // The first month's 30,000 is set aside at once, leaving 70,000.
        assertEquals(70_000.0, balance(host.phone), 0.01)
        app.onAllNodes(hasText("Done") and hasClickAction()).onLast().performClick()
        app.waitForText("For Chausiku Ali")
        app.onNodeWithText("TZS 30,000 a month").assertExists()
    }

    @Test fun anAllowanceIsChangedThenStopped() {
        // Creating the allowance sets aside 20,000 for the first month.
        asUser(host.phone, "POST", "api/v1/family", mapOf("phone" to C, "amount" to 20_000))
        open("Family allowance", "For Chausiku Ali")
        // An empty amount is refused here, not sent.
        tap("Change amount")
        inDialog("Save").performClick()
        app.waitForText("Enter an amount above zero.")
        // No PATCH request appears in the log, so the empty amount never reached the API.
        assertFalse(host.api.log.any { it.startsWith("PATCH") })
        tap("Change amount")
        app.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("25000")
        inDialog("Save").performClick()
        app.waitForText("TZS 25,000 a month")
        tap("Stop")
        inDialog("What's left this month comes back to you now, and no more months are set aside.").assertExists()
        inDialog("Stop").performClick()
        app.waitForText("No allowances yet.")
        // What was left this month comes back, so the balance is 100,000 again.
        assertEquals(100_000.0, balance(host.phone), 0.01)
    }

    @Test fun aMemberSpendsTheirAllowanceFromMoneyWithAPurpose() {
        // B gives the signed-in user an allowance, so it is listed as coming from B.
        asUser(B, "POST", "api/v1/family", mapOf("phone" to host.phone, "amount" to 20_000))
        open("Family allowance", "From Baraka Mushi")
        tap("Pay a shop")
        // Paying from an allowance opens the same shop-payment flow as money with a purpose,
        // headed with the allowance's name.
        app.waitForText("Family allowance")
        app.waitForText("At any verified Mfuko business", substring = true)
    }

    private companion object {
        /**
         * The two other customers' phone numbers, in the international form the API stores.
         */
        const val B = "+255713000001"
        const val C = "+255713000002"
    }
}
