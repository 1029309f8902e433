/*
 * Tests profile settings, the app PIN and its lock, signing out other phones, deleting the
 * account, and the Home services for invites, income and scam reports, all through MainActivity
 * against host.api. Rules run host first, then used, which writes service-use counts into local
 * preferences, then the compose rule, so those counts are in place before the activity reads them.
 * Results are checked on screen and in storage: tokens through Session, the PIN through AppPin,
 * and users, tokens and reports through host.api. Dialog buttons are matched inside the dialog
 * because the same label can also sit on the page behind it.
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
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/**
 * Profile and security, the app PIN, other phones and closing the account, invites,
 * the identity check, proof of income, scam reports.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1800dp")
class ProfileTest {
    private val host = Host(signedIn = true)
    private val app = createAndroidComposeRule<MainActivity>()
    // As past taps leave it: Invite, Income and Report scam are among the Home shortcuts.
    private val used = object : ExternalResource() {
        override fun before() {
            // commit writes synchronously, so the value is stored before the compose rule launches
            // the activity.
            ctx.getSharedPreferences("velsarel_local", Context.MODE_PRIVATE).edit().putString("serviceUse", "INVITE:3,INCOME:2,REPORT_SCAM:1").commit()
        }
    }
    /**
     * This order puts the API first, then the preferences, then the launch; launching earlier
     * would read the preferences before they are written.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(host).around(used).around(app)
    private val ctx get() = ApplicationProvider.getApplicationContext<Context>()

    private fun openProfile() {
        // The profile button appears only after the first load, so it is awaited before the click.
        app.waitUntil(20_000) { app.onAllNodes(hasContentDescription("Profile and settings")).fetchSemanticsNodes().isNotEmpty() }
        app.onNodeWithContentDescription("Profile and settings").performClick()
        app.waitForText("Security & privacy")
    }

    private fun openService(label: String) {
        // The wallet asks for its promo cards once the service gates are set.
        app.waitUntil(20_000) { "GET api/app/content" in host.api.log }
        app.waitUntil(20_000) { app.onAllNodes(hasContentDescription(label) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        app.onNode(hasContentDescription(label) and hasClickAction()).performClick()
    }

    /**
     * Keypad keys are found by their digit as content description.
     */
    private fun key(d: Char) = app.onNode(hasContentDescription(d.toString()) and hasClickAction()).performClick()
    private fun pin(p: String) = p.forEach(::key)
    /**
     * Limits the match to nodes inside a dialog. For example, "Delete account" is both the profile
     * row and the dialog's confirm button.
     */
    private fun inDialog(text: String) = app.onNode(hasText(text) and hasAnyAncestor(isDialog()))

    @Test fun aPinSetInProfileLocksTheAppAgainAndUnlocksIt() {
        openProfile()
        app.onNodeWithText("Set up a 6-digit Mokoa PIN").performClick()
        // A PIN anyone could guess is refused before it is asked again.
        pin("123456")
        // 123456 is refused at once, and the next entry starts the PIN afresh.
        app.waitForText("Too easy to guess: digits in a row.")
        pin("135790")
        app.waitForText("Enter it again")
        pin("135790")
        app.waitForText("Change Mokoa PIN")
        // A minute away, and the app asks for the new PIN.
        app.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        // 61 seconds is one past the minute, and the clock is advanced while the activity is in
        // the background, so resuming it counts as time away.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61))
        app.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        app.waitForText("Enter your PayNest PIN")
        pin("135790")
        // The lock is gone once its prompt leaves the screen.
        app.waitUntil(20_000) { !app.has("Enter your PayNest PIN") }
    }

    @Test fun changingThePinNeedsTheCurrentOneAndRemovingItClearsIt() {
        openProfile()
        app.onNodeWithText("Set up a 6-digit Mokoa PIN").performClick()
        pin("135790"); app.waitForText("Enter it again"); pin("135790")
        app.waitForText("Change Mokoa PIN")
        app.onNodeWithText("Change Mokoa PIN").performClick()
        app.waitForText("Enter your current PIN")
        pin("246802")
        // One wrong entry leaves 4 tries.
        app.waitForText("Wrong PIN. 4 tries left.")
        app.onNodeWithText("Cancel").performClick()
        app.onNodeWithText("Remove PIN").performClick()
        // Removing the PIN asks for the current one, which is entered here.
        pin("135790")
        app.waitForText("Set up a 6-digit Mokoa PIN")
        // AppPin reads the stored state, so this checks that the PIN was cleared from storage as
        // well as from the screen.
        assertFalse(AppPin(ctx).isSet)
    }

    @Test fun theAppearanceChosenIsKept() {
        openProfile()
        app.onNodeWithText("Dark").performClick()
        app.waitUntil(20_000) { ctx.getSharedPreferences("velsarel_prefs", Context.MODE_PRIVATE).getString("appearance", null) == "dark" }
    }

    @Test fun signingOutOtherPhonesKeepsThisOneSignedIn() {
        val mine = Session(ctx).getToken()!!
        // A second token issued for the same phone stands for another signed-in device.
        val other = host.api.tokenFor(host.phone)
        openProfile()
        app.onNodeWithText("Sign out other phones").performClick()
        inDialog("Sign out").performClick()
        // Signing out the others also gives this phone a new token, and the wait ends on that
        // change.
        app.waitUntil(20_000) { Session(ctx).getToken() != mine }
        val now = Session(ctx).getToken()!!
        // Only the new token still maps to this user, so both the old token and the other phone's
        // token were dropped.
        assertEquals(setOf(now), host.api.tokens.filterValues { it == host.api.user(host.phone)!!.phone }.keys)
        assertNotEquals(other, now)
        // The wallet carries on with the new token.
        app.waitForText("Activity")
        assertFalse(app.has("Sign in to PayNest"))
    }

    @Test fun anAccountWithMoneyCantBeDeletedAnEmptyOneCan() {
        host.api.credit(host.phone, 5_000.0)
        openProfile()
        app.onNodeWithText("Delete account").performClick()
        app.waitForText("Before you can delete your account")
        app.waitForText("Move out or spend the TZS 5,000.00 in your wallet.")
        inDialog("OK").performClick()
        // Posted under host.api.lock. The 5,000 withdrawal empties the wallet, so the second
        // delete attempt is allowed.
        synchronized(host.api.lock) { host.api.post(host.api.user(host.phone)!!, "withdrawal", -5_000.0, "TZS", "M-Pesa · 0712 345 678") }
        app.onNodeWithText("Delete account").performClick()
        app.waitForText("Delete your VelsaRel account?")
        inDialog("Delete account").performClick()
        app.waitForText("Sign in to PayNest")
        assertNull(host.api.user(host.phone))
        assertNull(Session(ctx).getToken())
        // Deleting removes the user, the locally stored token and every token the API held.
        assertTrue(host.api.tokens.isEmpty())
    }

    @Test fun inviteShowsTheCodeRefusesABadOneAndTakesAFriends() {
        val friend = host.api.addUser("0754 111 222", "Jabari Said")
        openService("Invite")
        // The user's own invite code is shown.
        app.waitForText(host.api.user(host.phone)!!.code)
        val box = app.onNode(hasContentDescription("Invite code") and hasSetTextAction())
        box.performTextInput("NOTACODE")
        app.onNodeWithText("Add code").performClick()
        app.waitForText("That invite code isn't valid. Check it and try again.")
        // The box is ready for another try.
        box.performTextReplacement(friend.code)
        app.onNodeWithText("Add code").performClick()
        app.waitForText("You joined with Jabari Said's code.")
    }

    @Test fun theEarnedVaultCashesOutToTheWallet() {
        // A friend who joined with the code, added money and passed the identity check earns the reward.
        val friend = host.api.addUser("0754 111 222", "Jabari Said")
        // Set under host.api.lock, so the friend counts as having joined with this user's code.
        synchronized(host.api.lock) { friend.referredBy = host.api.user(host.phone)!!.id }
        host.api.credit("0754 111 222", 10_000.0)
        host.api.kycDecide("0754 111 222", "approved")
        openService("Invite")
        // The vault shows 2,000. Cashing out 1,000 puts 1,000 in a wallet that started at zero.
        app.waitForText("TZS 2,000")
        app.onNodeWithText("Cash out").performClick()
        app.onNodeWithText("Cash out TZS 1,000").performClick()
        app.waitForText("Your friends")
        app.waitForText("TZS 1,000")
        assertEquals(1_000.0, host.api.user(host.phone)!!.main.balance, 0.001)
    }

    @Test fun theIdentityCheckIsSentForReview() {
        // With a document already on file, the check opens at the ready-to-send step.
        host.api.addDoc(host.phone, "nida")
        app.waitForText("Identity check")
        app.onNodeWithText("Identity check").performClick()
        app.waitForText("Ready to send")
        app.onNodeWithText("Send for review").performClick()
        app.waitForText("In review")
        // Sending moves the user's stage to in_review on the API.
        assertEquals("in_review", host.api.user(host.phone)!!.kycStage)
    }

    @Test fun theIncomeStatementCountsMoneyReceivedNotTopUps() {
        host.api.credit(host.phone, 30_000.0, lineType = "internal_balance_transfer_incoming", counterparty = "Jabari Said")
        // Money received by QR and at the shop's number counts too.
        host.api.credit(host.phone, 12_000.0, lineType = "qr_collection")
        host.api.credit(host.phone, 18_000.0, lineType = "qr_payment_received", counterparty = "Neema Mushi")
        // This credit has no incoming line type, so it counts as a top-up and is left out. The
        // three credits above make 60,000.
        host.api.credit(host.phone, 50_000.0)
        openService("Income")
        app.waitForText("Monthly average")
        // Built with Pesa.money, so the expected 10,000 is formatted as the screen formats it.
        app.waitForText(Pesa.money(10_000.0, "TZS", true))
        app.waitForText("From 3 people and businesses · 3 payments")
    }

    @Test fun aScamNumberIsReported() {
        openService("Report scam")
        app.waitForText("What happened?")
        // Field 0 is the number field.
        app.onAllNodes(hasSetTextAction())[0].performTextInput("0755 123 456")
        app.onNodeWithText("Threats or pressure to pay").performClick()
        app.onNodeWithText("Report number").performClick()
        app.waitForText("Thank you, report saved")
        // The number typed as 0755 123 456 is stored as 255755123456.
        assertTrue("255755123456" in host.api.reportedPhones)
    }
}
