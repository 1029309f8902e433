/*
 * Tests Mchezo savings circles, the circle chat and red packets through MainActivity, driving the
 * stub from both sides. Some steps go through the UI as the host's user. Others are posted
 * straight to the stub's tontines API as any member, to set up circles or to act as the other
 * members. The rule chain starts Host's stub, then adds three users with TZS 50,000 each, and only
 * then launches the activity, so Home loads with them in place. Checks read balances, reserved
 * amounts and circle state from the stub.
 */
package com.velsarel.wallet

import android.content.Context
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.velsarel.wallet.stubs.mchezo
import com.velsarel.wallet.stubs.mchezoAs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Mchezo savings circles, the group chat and red packets, through MainActivity against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class MchezoTest {
    /**
     * The PIN given here is the one pin() taps.
     */
    private val host = Host(signedIn = true, pin = "482915")
    private val app = createAndroidComposeRule<MainActivity>()
    private val ctx get() = ApplicationProvider.getApplicationContext<Context>()

    /**
     * The users are added in an inner rule, between Host, which creates the stub, and the compose
     * rule, which launches the activity.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(host).around(object : ExternalResource() {
        override fun before() {
            listOf(host.phone to "Amani Juma", B to "Baraka Mushi", C to "Chausiku Ali").forEach { (p, n) ->
                host.api.addUser(p, n); host.api.credit(p, 50_000.0)
            }
        }
    }).around(app)

    private val stub get() = host.api
    private fun me() = stub.user(host.phone)!!
    /**
     * Calls the stub's tontines API as the member with that phone, and treats the answer as a map.
     */
    private fun post(phone: String, path: String, body: Map<String, Any?> = emptyMap()) =
        stub.mchezoAs(phone, "POST", "api/v1/tontines$path", body) as Map<*, *>

    /** A weekly circle of TZS 10,000 a round organised by [owner], with [joined] in it. */
    private fun circle(owner: String, name: String, vararg joined: String): String {
        // The new circle's id is read from the "circle" object in the reply.
        val id = (post(owner, "", mapOf("name" to name, "amount" to 10_000, "frequency" to "weekly"))["circle"] as Map<*, *>)["id"] as String
        // Each member is invited by the owner and then joins in their own name. A join holds a
        // deposit, TZS 10,000 here.
        joined.forEach { post(owner, "/$id/invite", mapOf("phone" to it)); post(it, "/$id/join") }
        return id
    }

    /**
     * Finds a text field by its content-description label.
     */
    private fun field(label: String) = app.onNode(hasContentDescription(label) and hasSetTextAction())
    /**
     * The last match lies on the sheet on top.
     */
    private fun last(text: String) = app.onAllNodesWithText(text).onLast()
    private fun pin() {
        app.waitForText("Enter your PIN")
        "482915".forEach { app.onNode(hasContentDescription(it.toString()) and hasClickAction()).performClick() }
    }

    /** Home → All services → Mchezo: the list of groups; then [name]'s page when given. */
    private fun open(name: String? = null) {
        app.waitForText("All services")
        // Home may show "All services" more than once; the first is tapped.
        app.onAllNodesWithText("All services").onFirst().performScrollTo().performClick()
        app.waitForText("Save together")
        // The last match is the service on the open sheet.
        last("Mchezo").performScrollTo().performClick()
        app.waitForText("Your groups")
        if (name != null) {
            app.waitForText(name)
            last(name).performScrollTo().performClick()
        }
    }

    /** Back to Home through another tab, so that Home loads again. */
    private fun home() {
        app.waitForText("Activity")
        last("Activity").performClick()
        // Going away through Activity and back makes Home load again, picking up circles made on
        // the stub after launch.
        last("Home").performClick()
    }

    private fun chat(name: String) {
        open(name)
        app.waitForText("Group chat")
        app.onNodeWithText("Group chat").performScrollTo().performClick()
    }

    @Test fun planAGroup() {
        open()
        app.waitForText("No groups yet", substring = true)
        app.onNodeWithText("Plan a group").performClick()
        field("Circle name").performTextInput("Family savings")
        // Letters in the amount leave the button grey.
        field("Each member pays per round").performTextInput("2o000")
        app.onNodeWithText("Create group").assertIsNotEnabled()
        field("Each member pays per round").performTextReplacement("20000")
        app.onNodeWithText("Weekly").performScrollTo().performClick()
        app.onNodeWithText("Create group").performScrollTo().performClick()
        app.waitForText("Invite your people")
        // The stub holds exactly one circle, with the chosen name, frequency and amount.
        val c = stub.mchezo.circles.single()
        assertEquals(listOf("Family savings", "weekly", 20_000.0), listOf(c.name, c.frequency, c.amount))
    }

    @Test fun inviteByNumberOrOnWhatsApp() {
        circle(host.phone, "Kikoba")
        open("Kikoba")
        val phone = app.onAllNodes(hasSetTextAction()).onLast()
        phone.performTextInput("0712 34")
        // "0712 34" is too short a number to invite.
        last("Invite").assertIsNotEnabled()
        // A number with no account: the app offers WhatsApp, to wa.me in international digits.
        phone.performTextReplacement("0799 000 111")
        last("Invite").performScrollTo().performClick()
        app.waitForText("isn't on VelsaRel yet", substring = true)
        app.onNodeWithText("Invite on WhatsApp").performScrollTo().performClick()
        val sent = shadowOf(app.activity).nextStartedActivity.data!!
        // The leading 0 becomes 255 in the WhatsApp link: "0799 000 111" gives wa.me/255799000111.
        assertEquals("wa.me/255799000111", sent.host + sent.path)
        // This is B's number, so it invites an existing user instead of offering WhatsApp.
        phone.performTextReplacement("0755 111 222")
        last("Invite").performScrollTo().performClick()
        app.waitForText("222 · invited", substring = true)
    }

    @Test fun joinHoldsTheDepositAndLeavingReturnsIt() {
        val id = circle(B, "Chama cha Dar")
        post(B, "/$id/invite", mapOf("phone" to host.phone))
        open("Chama cha Dar")
        app.waitForText("You're invited to join", substring = true)
        app.onNodeWithText("Join group").performScrollTo().performClick()
        pin()
        app.waitForText("Waiting for the organiser to start the group.")
        // Joining holds one round's TZS 10,000 as reserved in the main account.
        assertEquals(10_000.0, me().main.reserved, 0.0)
        // Leaving asks for the PIN unless the last one given still stands. A tap while the join's refresh
        // still runs is dropped, as the app means it: tap until one takes.
        app.waitUntil(20_000) {
            // A tap is made only while the button shows and no PIN prompt is up. The loop ends
            // once the money is released or the prompt appears.
            if (app.has("Leave group") && !app.has("Enter your PIN")) app.onNodeWithText("Leave group").performScrollTo().performClick()
            me().main.reserved == 0.0 || app.has("Enter your PIN")
        }
        if (app.has("Enter your PIN")) pin()
        app.waitUntil(20_000) { me().main.reserved == 0.0 }
        // The member stays in the list, marked left, rather than being removed.
        assertEquals("left", stub.mchezo.circles.single().members.single { it.user === me() }.status)
    }

    @Test fun startInJoinOrderGivesTheOrganiserTheFirstPot() {
        circle(host.phone, "Kikoba", B)
        open("Kikoba")
        app.waitForText("Start group")
        // The last toggle on the page is switched before starting, and the page then confirms join
        // order with the organiser first.
        app.onAllNodes(isToggleable()).onLast().performScrollTo().performClick()
        app.waitForText("Payout order follows the order people joined, you first.")
        app.onNodeWithText("Start group").performScrollTo().performClick()
        pin()
        app.waitForText("Your turn to receive: round 1.")
        app.onNodeWithText("Everyone gets a turn.").assertExists()
        // The organiser joined first and B second, so their payout rounds are 1 and 2.
        assertEquals(listOf(1, 2), stub.mchezo.circles.single().members.map { it.payoutRound })
    }

    @Test fun payingTheLastShareSendsThePotInTurn() {
        val id = circle(host.phone, "Kikoba", B)
        // Shuffle false keeps join order, so the host's user is paid in round 1.
        post(host.phone, "/$id/start", mapOf("shuffle" to false))
        open("Kikoba")
        app.waitForText("Pay TZS 10,000")
        app.onNodeWithText("Pay TZS 10,000").performScrollTo().performClick()
        pin()
        app.waitForText("You've paid round 1", substring = true)
        post(B, "/$id/pay")
        val c = stub.mchezo.circles.single()
        // B's share completes round 1. The pot goes to the organiser and the circle moves on to
        // round 2.
        assertEquals(listOf(2, listOf(1 to "Amani Juma")), listOf(c.round, c.payouts))
        // TZS 50,000 less the 10,000 share plus the 20,000 pot from two members gives 60,000.
        assertEquals(50_000.0 - 10_000 + 20_000, me().main.balance, 0.0)
    }

    @Test fun autopayIsSwitchedOn() {
        val id = circle(host.phone, "Kikoba", B)
        post(host.phone, "/$id/start", mapOf("shuffle" to false))
        open("Kikoba")
        app.waitForText("Autopay")
        app.onAllNodes(isToggleable()).onLast().performScrollTo().performClick()
        // The first member is the organiser, whose autopay the toggle turns on.
        app.waitUntil(20_000) { stub.mchezo.circles.single().members.first().autopay }
    }

    @Test fun theOrganiserRemovesAMemberThenCancels() {
        circle(host.phone, "Kikoba", B)
        open("Kikoba")
        app.waitForText("Baraka Mushi", substring = true)
        app.onNodeWithContentDescription("Remove Baraka Mushi").performScrollTo().performClick()
        // Removing B releases B's held deposit.
        app.waitUntil(20_000) { stub.user(B)!!.main.reserved == 0.0 }
        app.onNodeWithText("Cancel group").performScrollTo().performClick()
        // The cancel choice has to be confirmed.
        app.onNodeWithText("Cancel circle").performClick()
        app.waitForText("This group was cancelled.")
        assertEquals("cancelled", stub.mchezo.circles.single().status)
    }

    @Test fun groupChatAndReport() {
        val id = circle(host.phone, "Kikoba", B)
        chat("Kikoba")
        app.waitForText("No messages yet")
        app.onAllNodes(hasSetTextAction()).onLast().performTextInput("Tunaanza lini?")
        app.onAllNodes(hasContentDescription("Send")).onLast().performClick()
        app.waitForText("Tunaanza lini?")
        // Another member's message arrives with the next poll.
        post(B, "/$id/chat", mapOf("text" to "Jumatatu"))
        app.waitForText("Jumatatu")
        app.onNodeWithText("Report").performClick()
        app.onAllNodes(hasSetTextAction()).onLast().performTextInput("Spam links")
        last("Report").performClick()
        app.waitForText("Thanks — our team will review this chat.")
        // The stub keeps each report as a triple, whose third part is the reason typed.
        assertEquals("Spam links", stub.mchezo.reports.single().third)
    }

    @Test fun aRedPacketOfAtLeast500SplitsEqually() {
        circle(host.phone, "Kikoba", B, C)
        chat("Kikoba")
        app.onNodeWithContentDescription("Send a red packet").performClick()
        field("Total").performTextInput("400")
        // Totals under TZS 500 are refused.
        app.waitForText("At least TZS 500.")
        last("Send TZS 400 from wallet").assertIsNotEnabled()
        field("Total").performTextReplacement("1001")
        // A total that doesn't split equally is cut down and the rest kept: TZS 1,001 sends 1,000
        // and leaves 1 in the wallet.
        app.waitForText("TZS 1,001 doesn't split equally, so TZS 1 stays in your wallet.")
        app.onNodeWithText("Send TZS 1,000 from wallet").performScrollTo().performClick()
        pin()
        app.waitForText("Open for 24 hours")
        // Only the TZS 1,000 sent leaves the balance.
        assertEquals(50_000.0 - 1_000, me().main.balance, 0.0)
    }

    @Test fun aShareIsClaimedOnce() {
        val id = circle(host.phone, "Kikoba", B, C)
        // B sends TZS 1,000 in two shares, TZS 500 each. The idempotency key is given as the API
        // expects one.
        post(B, "/$id/red-packets", mapOf("amount" to 1_000, "shares" to 2, "idempotencyKey" to "k1"))
        chat("Kikoba")
        app.waitForText("Claim")
        app.onNodeWithText("Claim").performClick()
        app.waitForText("TZS 500 is in your wallet.")
        app.waitForText("You got TZS 500")
        // After a claim the button is gone, so a share can't be taken twice.
        assertTrue(!app.has("Claim"))
        assertEquals(50_000.0 + 500, me().main.balance, 0.0)
    }

    @Test fun homeShowsTheActiveCircle() {
        val id = circle(host.phone, "Kikoba", B)
        post(host.phone, "/$id/start", mapOf("shuffle" to false))
        home()
        app.waitForText("Your Mchezo")
        // The circle has two members, so the card reads round 1 of 2.
        app.waitForText("Round 1 of 2 · TZS 10,000 · due", substring = true)
        app.onNodeWithText("Your Mchezo").performScrollTo().performClick()
        app.waitForText("Your contribution")
    }

    @Test fun theGroupsSectionOpensACircle() {
        // B organises and the host's user joins, so the circle shows among the groups but isn't
        // started.
        circle(B, "Chama cha Dar", host.phone)
        home()
        app.waitForText("Mchezo groups")
        app.waitForText("Chama cha Dar")
        app.onNodeWithText("Chama cha Dar").performScrollTo().performClick()
        app.waitForText("Waiting for the organiser to start the group.")
    }

    private companion object {
        /**
         * The other members' phones, added and credited by the rule chain.
         */
        const val B = "+255755111222"
        const val C = "+255766333444"
    }
}
