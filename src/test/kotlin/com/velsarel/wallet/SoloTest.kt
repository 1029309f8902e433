/*
 * Runs Robolectric Compose UI tests that drive the Solo chat screen of MainActivity against the
 * in-process API stub held by Host. Each test checks what the screen shows and also the state the
 * stub records in host.api.solo (threads, tasks, settings, states). Every test seeds the stub
 * before calling openSolo: credit, settings, mail, task delay or service availability. The screen
 * is driven through ask and tap. Waits go through waitForText or waitUntil, because the stub
 * answers on other threads.
 */
package com.velsarel.wallet

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import com.velsarel.wallet.stubs.SoloStub
import com.velsarel.wallet.stubs.solo
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Solo: the chat and what it sets up, tasks, earlier messages, retry, settings with the Gmail link, listings. */
@RunWith(RobolectricTestRunner::class)
class SoloTest {
    private val host = Host(signedIn = true)
    private val app = createAndroidComposeRule<MainActivity>()
    /**
     * Host is the outer rule, so its setup runs before the activity launches and its teardown runs
     * after the activity has closed.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(host).around(app)

    /**
     * Looked up again on every use. The !! fails the test if the stub has no user for host.phone.
     */
    private val me get() = host.api.user(host.phone)!!

    /**
     * Waits up to waitForText's default of 20 seconds for the entry, then scrolls it into view
     * before clicking.
     */
    private fun openSolo() {
        app.waitForText("Ask Solo")
        app.onNodeWithText("Ask Solo").performScrollTo().performClick()
    }

    /**
     * onNode needs exactly one node with a set-text action, so a second editable field on screen
     * would fail this lookup.
     */
    private fun ask(text: String) {
        app.onNode(hasSetTextAction()).performTextInput(text)
        app.onNodeWithContentDescription("Send").performClick()
    }

    // Scrolled into view first: the small screen leaves the lower parts of a sheet off it.
    private fun tap(text: String) = app.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()

    /**
     * The 12,500 credit is made before the chat opens, so the balance reply reads "TZS 12,500, of
     * which TZS 12,500 is available". The Gmail setting plus the seeded mail make "show my
     * receipts" list that mail's subject.
     */
    @Test fun soloAnswersFromTheWalletAndReadsMail() {
        host.api.credit(host.phone, 12_500.0)
        host.api.solo.settings[me.id] = SoloStub.Settings(gmail = "amani@gmail.com")
        host.api.solo.mail("amani@gmail.com", "LUKU", "Your LUKU receipt", "Token 1234 for TZS 20,000")
        openSolo()
        app.waitForText("Hi, I'm Solo.")
        tap("What's my balance?")
        app.waitForText("TZS 12,500, of which TZS 12,500 is available.", substring = true)
        ask("show my receipts")
        app.waitForText("Your LUKU receipt")
    }

    @Test fun aPaymentSoloSetsUpWaitsForTheCustomer() {
        openSolo()
        // The local number "0713 000 111" is expected back in the summary as +255713000111.
        ask("send 5000 to 0713 000 111")
        app.waitForText("Send TZS 5,000 to +255713000111")
        // The user was never credited, so a balance still at 0.0 after this tap shows that no
        // debit was made.
        tap("Review payment")
        // Solo never moves money itself: the payment waits for the customer in the Pay sheet.
        assertEquals(0.0, me.main.balance, 0.0)
    }

    @Test fun tasksRunCancelAndListLastUpdatedFirst() {
        // A one-minute delay keeps both tasks in the working state while the test cancels them.
        host.api.solo.taskDelayMs = 60_000
        openSolo()
        ask("find charcoal")
        app.waitForText("Working")
        ask("find maize flour")
        app.waitUntil(20_000) { app.onAllNodes(hasText("Cancel task")).fetchSemanticsNodes().size == 2 }
        // Cancelling the older task from its card makes it the last updated.
        app.onAllNodes(hasText("Cancel task"))[0].performSemanticsAction(SemanticsActions.OnClick)
        app.waitForText("Cancelled")
        // Statuses come in the stub's stored order: the older task, charcoal, is first.
        assertEquals(listOf("cancelled", "working"), host.api.solo.tasks[me.id]!!.map { it.status })
        tap("Tasks")
        app.waitForText("find maize flour")
        val rows = app.onAllNodes(hasText("find", substring = true)).fetchSemanticsNodes()
            .map { it.config[SemanticsProperties.Text].first().text }
        // Charcoal was cancelled after maize flour was last touched, so charcoal heads the
        // last-updated-first list.
        assertEquals(listOf("find charcoal", "find maize flour"), rows)
        // The task's own sheet cancels too.
        tap("find maize flour")
        app.waitForText("Task")
        tap("Cancel task")
        app.waitUntil(20_000) { host.api.solo.tasks[me.id]!!.all { it.status == "cancelled" } }
    }

    @Test fun aTaskThatFindsAListingLeadsToIt() {
        // No delay, so the task reaches done without the test having to wait a long time.
        host.api.solo.taskDelayMs = 0
        openSolo()
        ask("find charcoal")
        // Nothing on the market: the task ends with what it found, and the listing the customer taps
        // that is gone by then shows so.
        app.waitUntil(20_000) { host.api.solo.tasks[me.id]?.single()?.status == "done" }
        // The message is appended under the stub's lock, so the append does not overlap requests
        // the stub serves on other threads. The card points at lst_gone, an id the market does not
        // hold.
        synchronized(host.api.lock) {
            host.api.solo.threads[me.id]!! += SoloStub.Msg("m_listing", false, "One listing", Instant.now(),
                listOf(mapOf("type" to "results", "items" to listOf(mapOf("kind" to "listing", "id" to "lst_gone", "title" to "Charcoal, 30 kg")))))
        }
        // Leaving the chat and coming back makes it show the message added to the stub after the
        // chat first loaded.
        tap("Tasks"); tap("Chat")
        app.waitForText("Nothing found for \"charcoal\".")
        app.waitForText("Charcoal, 30 kg")
        tap("Charcoal, 30 kg")
        app.waitForText("This listing isn't available any more.")
    }

    @Test fun earlierMessagesLoadAboveThePage() {
        val t0 = Instant.now().minusSeconds(3600)
        // Message i is stamped t0 plus i seconds, so Message 25 is the newest. The oldest messages
        // only appear after "Earlier messages" is used.
        host.api.solo.threads[me.id] = (1..25).map { SoloStub.Msg("old_$it", it % 2 == 1, "Message $it", t0.plusSeconds(it.toLong())) }.toMutableList()
        openSolo()
        app.waitForText("Message 25")
        app.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
        tap("Earlier messages")
        // The button disappears once no older page is left, and only then is Message 1 looked for
        // at the top.
        app.waitUntil(20_000) { !app.has("Earlier messages") }
        app.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
        app.waitForText("Message 1")
    }

    @Test fun anUnreachableSoloCanBeRetriedAndAFailedMessageResent() {
        // Solo is down before the chat opens, so the first load fails and the screen offers Retry.
        host.api.setService("solo", false)
        openSolo()
        app.waitForText("Solo can't be reached right now.")
        host.api.setService("solo", true)
        tap("Retry")
        app.waitForText("Hi, I'm Solo.")
        host.api.setService("solo", false)
        ask("what's my balance")
        app.waitForText("Not sent.", substring = true)
        host.api.setService("solo", true)
        // Tapping the failed message resends its text now that the service is back.
        tap("what's my balance")
        app.waitForText("of which", substring = true)
        // The thread holds two entries, the resent question and its answer, so the failed first
        // send left nothing in the stub.
        assertEquals(2, host.api.solo.threads[me.id]!!.size)
    }

    @Test fun settingsSaveAndGmailDisconnects() {
        host.api.solo.settings[me.id] = SoloStub.Settings(gmail = "amani@gmail.com")
        openSolo()
        tap("Settings")
        app.waitForText("Connected as amani@gmail.com")
        tap("Morning brief")
        // The switch is saved to the stub rather than only shown, and the test waits for that
        // flag.
        app.waitUntil(20_000) { host.api.solo.settings[me.id]!!.morningBrief }
        tap("Disconnect")
        // The confirm dialog's own button.
        app.waitUntil(20_000) { app.onAllNodes(hasText("Disconnect")).fetchSemanticsNodes().size == 2 }
        // Index 1 is the dialog's button; index 0 is the settings row tapped just before.
        app.onAllNodes(hasText("Disconnect"))[1].performSemanticsAction(SemanticsActions.OnClick)
        app.waitForText("Connect Gmail")
        assertEquals(null, host.api.solo.settings[me.id]!!.gmail)
    }

    @Test fun connectingGmailOpensGooglesConsentPageForThisAccount() {
        openSolo()
        tap("Settings")
        app.waitForText("Connect Gmail")
        tap("Connect Gmail")
        // The start's notification-permission request comes first among the started intents.
        val started = mutableListOf<Intent>()
        // nextStartedActivity gives null once Robolectric's queue of started intents is empty,
        // which ends each drain. Drained intents pile up in started until one carries a URI.
        app.waitUntil(20_000) { generateSequence { shadowOf(app.activity).nextStartedActivity }.toCollection(started).any { it.data != null } }
        // single() also proves that exactly one started intent carried a URI.
        val page = started.mapNotNull { it.data }.single()
        assertEquals("accounts.google.com", page.host)
        // The stub maps the consent page's state parameter back to the account that asked, and it
        // must be this user.
        assertEquals(me.id, host.api.solo.states[page.getQueryParameter("state")])
    }
}
