/*
 * Drives the Save tab's vaults and the pots under All services through MainActivity, against the
 * stub API in host.api. The rule chain starts the host, credits the signed-in user 100,000 and
 * adds user B, then launches the activity, so the first screen sees that balance. Tests seed
 * vaults and pots straight into the stub, then walk the screens with helpers that wait up to 20
 * seconds for a node. They check both the text shown and the stub's records, and money moves are
 * confirmed with pin().
 */
package com.velsarel.wallet

import android.content.Context
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.velsarel.wallet.stubs.SaveStub
import com.velsarel.wallet.stubs.WalletApiStub
import com.velsarel.wallet.stubs.save
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Save tab's vaults and group-gift pots, through MainActivity against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class SaveTest {
    /**
     * pin() keys in these same digits, so the two must change together.
     */
    private val host = Host(signedIn = true, pin = "482915")
    private val app = createAndroidComposeRule<MainActivity>()
    private val ctx get() = ApplicationProvider.getApplicationContext<Context>()

    /**
     * The seeding rule sits between host and app: host.api must exist before it runs, and the
     * activity must start only after the credit and B are in place.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(host).around(object : ExternalResource() {
        override fun before() {
            host.api.credit(host.phone, 100_000.0)
            host.api.addUser(B, "Baraka Mushi")
        }
    }).around(app)

    private val stub get() = host.api
    private fun me() = stub.user(host.phone)!!

    /**
     * Adds a vault owned by the signed-in user while holding stub.lock, so the id, the field
     * writes and the list append happen as one step.
     */
    private fun vault(name: String, goal: Double, saved: Double = 0.0, locked: Boolean = false) = synchronized(stub.lock) {
        SaveStub.Vault(stub.nextId("vlt"), me(), name, "heart.fill", goal).also { it.saved = saved; it.locked = locked; stub.save.vaults += it }
    }
    /**
     * Gives the pot a fresh random id and fills its people map from the (phone, amount) pairs;
     * every phone must already be a stub user or the !! throws.
     */
    private fun pot(owner: String, title: String, vararg gifts: Pair<String, Double>) = synchronized(stub.lock) {
        SaveStub.Pot("bln_" + java.util.UUID.randomUUID(), stub.user(owner)!!, title, "birthday", "", null)
            .also { p -> gifts.forEach { (who, a) -> p.people[stub.user(who)!!] = a }; stub.save.pots += p }
    }

    /** Taps the topmost thing showing [text], or named [text] with [named] (sheets lie over the tab), once it shows. */
    private fun tap(text: String, named: Boolean = false) {
        // With named the match is on content description, for controls that show no text.
        val m = (if (named) hasContentDescription(text) else hasText(text)) and hasClickAction()
        app.waitUntil(20_000) { app.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
        // Scrolling first lets a match below the fold in a scrolling list still take the click.
        app.onAllNodes(m).onLast().performScrollTo().performClick()
    }
    private fun field(label: String) = (hasContentDescription(label) and hasSetTextAction()).let { m ->
        app.waitUntil(20_000) { app.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
        // onNode needs exactly one match, so a label shared by two text fields fails here instead
        // of picking one.
        app.onNode(m)
    }
    private fun count(text: String) = app.onAllNodesWithText(text).fetchSemanticsNodes().size
    /**
     * Waits for the prompt, then taps the keypad keys whose content descriptions are the PIN's
     * digits, in order.
     */
    private fun pin() {
        app.waitForText("Enter your PIN")
        "482915".forEach { app.onNode(hasContentDescription(it.toString()) and hasClickAction()).performClick() }
    }
    private fun saveTab() { app.waitForText("Save"); app.onNode(hasText("Save") and hasClickAction()).performClick() }
    /**
     * Ends only once Start a pot shows, so callers can act on the pots screen at once.
     */
    private fun pots() {
        app.waitForText("All services")
        tap("All services")
        app.waitUntil(20_000) { app.onAllNodes(hasContentDescription("Pots")).fetchSemanticsNodes().isNotEmpty() }
        app.onNodeWithContentDescription("Pots").performScrollTo().performClick()
        app.waitForText("Start a pot")
    }

    @Test fun theSaveTabTotalsTheVaultsAndOpensOne() {
        vault("School fees", 100_000.0, saved = 30_000.0)
        vault("Bike", 50_000.0, saved = 20_000.0)
        saveTab()
        app.waitForText("Across 2 personal vaults")
        // 30,000 + 20,000 saved gives the 50,000 total; onLast allows the same text to appear more
        // than once.
        app.onAllNodesWithText("TZS  50,000").onLast().assertExists()
        tap("School fees")
        app.waitForText("of your TZS 100,000 goal")
        // 30,000 saved of a 100,000 goal is 30%.
        app.waitForText("30% of the way")
    }

    @Test fun aNewVaultShowsOnTheSaveTab() {
        saveTab()
        app.waitForText("No vaults yet. Start one for a goal.")
        tap("New vault")
        field("What are you saving for?").performTextInput("Shamba")
        // A name without a goal keeps the create button disabled.
        app.onNode(hasText("Create vault") and hasClickAction()).assertIsNotEnabled()
        // The goal field is found by position, as the last text field, so reordering the form
        // breaks this step.
        app.onAllNodes(hasSetTextAction()).onLast().performTextInput("2000000")
        tap("Lock it until the goal.", named = true)
        tap("Create vault")
        app.waitForText("In 1 personal vault")
        app.waitForText("Shamba")
        val v = stub.save.vaults.single()
        assertEquals(listOf(2_000_000.0, true), listOf(v.goal, v.locked))
    }

    @Test fun addingAndTakingOutMoveTheWallet() {
        vault("Shamba", 500_000.0)
        saveTab()
        tap("Shamba")
        app.waitForText("Your vault")
        tap("Add money", named = true)
        field("From your wallet").performTextInput("10000")
        tap("Add TZS 10,000")
        pin()
        app.waitForText("TZS  10,000")
        tap("Take out", named = true)
        field("To your wallet").performTextInput("4000")
        tap("Take out TZS 4,000")
        pin()
        app.waitForText("TZS  6,000")
        // 100,000 − 10,000 + 4,000 = 94,000 in the wallet, with 6,000 left in the vault.
        assertEquals(94_000.0, me().main.balance, 0.0)
        // The vault's lines show in its activity.
        app.waitForText("To savings vault", substring = true)
    }

    @Test fun aVaultLocksForMonthsAndOneAtItsGoalUnlocks() {
        vault("Shamba", 500_000.0)
        vault("Bike", 50_000.0, saved = 50_000.0, locked = true)
        saveTab()
        tap("Shamba")
        tap("Lock settings", named = true)
        tap("Lock it")
        tap("For 3 months")
        app.waitForText("Locked until", substring = true)
        val shamba = stub.save.vaults.first()
        // Three months must put unlockAt more than 80 days away, that is, more than 80 × 86,400 =
        // 6,912,000 seconds.
        assertTrue(shamba.locked && shamba.unlockAt!! > java.time.Instant.now().plusSeconds(80L * 86_400))
        // Still locked: nothing offers to unlock it.
        assertFalse(app.has("Unlock"))
        app.onAllNodesWithText("Back").onLast().performClick()
        app.onAllNodesWithText("Back").onLast().performClick()
        tap("Bike")
        tap("Lock settings", named = true)
        // Bike was seeded locked with saved equal to its 50,000 goal, which is what allows the
        // unlock.
        app.waitForText("Goal reached: you can unlock it now.")
        tap("Unlock")
        app.waitForText("Unlocked. Take money out any time.")
        assertFalse(stub.save.vaults.last().locked)
    }

    @Test fun aLockedVaultKeepsItsMoneyAndAnAddNeedsTheBalance() {
        vault("Shamba", 500_000.0, saved = 5_000.0, locked = true)
        saveTab()
        tap("Shamba")
        tap("Take out", named = true)
        field("To your wallet").performTextInput("1000")
        tap("Take out TZS 1,000")
        // The form says why, as the lock card under it does.
        app.waitUntil(20_000) { count("Locked until you reach your goal.") == 2 }
        tap("Add money")
        field("From your wallet").performTextReplacement("200000")
        tap("Add TZS 200,000")
        app.waitForText("Not enough balance. Available: TZS 100,000")
        // 200,000 exceeds the 100,000 wallet, so it is refused before any PIN prompt and the vault
        // keeps its 5,000.
        assertFalse(app.has("Enter your PIN"))
        assertEquals(5_000.0, stub.save.vaults.single().saved, 0.0)
    }

    @Test fun startAPotAndChipInWithTheFeeOnTop() {
        pots()
        tap("Start a pot")
        val title = app.onAllNodes(hasSetTextAction())[0]
        title.performTextInput("N")
        app.onNode(hasText("Create pot") and hasClickAction()).assertIsNotEnabled()
        title.performTextReplacement("Neema's birthday")
        tap("Create pot")
        app.waitForText("No one yet. Share the link to get started.")
        field("Chip in").performTextInput("10000")
        // 2.5% of 10,000 is 250, paid on top: the wallet loses 10,250 while the pot gains 10,000.
        app.waitForText("You pay TZS 10,250 (includes TZS 250 VelsaRel fee, 2.5%).")
        tap("Chip in TZS 10,000")
        pin()
        app.waitForText("Thank you, you're in!")
        assertEquals(100_000.0 - 10_250, me().main.balance, 0.0)
        assertEquals(10_000.0, stub.save.pots.single().total, 0.0)
        // A chip-in whose answer is lost, then sent again for another amount, is a new chip-in.
        val contribute = host.api.handler("POST", "api/v1/pots/{id}/contribute")!!
        // This handler runs the real contribution and then throws 503, so the stub keeps the 5,000
        // while the app sees only the failure.
        host.api.route("POST", "api/v1/pots/{id}/contribute") { contribute(this); throw WalletApiStub.Fail(503, "The line dropped.") }
        field("Chip in").performTextInput("5000")
        tap("Chip in TZS 5,000")
        pin()
        app.waitForText("The line dropped.")
        host.api.route("POST", "api/v1/pots/{id}/contribute", handler = contribute)
        field("Chip in").performTextReplacement("6000")
        tap("Chip in TZS 6,000")
        pin()
        app.waitForText("Thank you, you're in!")
        // 10,000 + 5,000 + 6,000 = 21,000: the dropped 5,000 stands and the 6,000 retry counts as
        // a separate chip-in.
        assertEquals(21_000.0, stub.save.pots.single().total, 0.0)
    }

    @Test fun aPotLinkOpensItAndTooSmallOrTooBigAChipInIsHeldBack() {
        val p = pot(B, "Send-off for Juma", B to 5_000.0)
        pots()
        val link = app.onAllNodes(hasSetTextAction())[0]
        link.performTextInput("hello")
        // Text without a pot link leaves Open disabled; the link may sit inside other words, as
        // the next line shows.
        app.onNode(hasText("Open") and hasClickAction()).assertIsNotEnabled()
        link.performTextReplacement("Chip in for Juma: ${stub.url}p/${p.id}")
        tap("Open")
        app.waitForText("1 chipped in")
        // Under 500 counts as nothing; the balance check counts the fee.
        field("Chip in").performTextInput("400")
        app.onNode(hasText("Chip in") and hasClickAction()).assertIsNotEnabled()
        field("Chip in").performTextReplacement("98000")
        tap("Chip in TZS 98,000")
        // 98,000 plus its 2.5% fee of 2,450 is 100,450, over the 100,000 wallet, though 98,000
        // alone would fit.
        app.waitForText("Not enough balance. Available: TZS 100,000")
        assertFalse(app.has("Close and pay out"))
    }

    @Test fun theOrganiserClosesThePotAndPaysSomeoneElse() {
        // The signed-in user owns this pot, unlike the previous test's pot, which brings the
        // amounts note and the pay-out action.
        pot(host.phone, "Neema's birthday", B to 20_000.0)
        pots()
        tap("Neema's birthday")
        app.waitForText("Only you see the amounts.")
        tap("Pay to someone")
        // The local-form number typed here is B's, so the payout goes to B.
        app.onAllNodes(hasSetTextAction()).onLast().performTextInput("0755 111 222")
        tap("Close and pay out")
        pin()
        app.waitForText("This pot is closed. The money has been paid out.")
        // B's balance ends at the pot's whole 20,000.
        assertEquals(20_000.0, stub.user(B)!!.main.balance, 0.0)
        app.onAllNodesWithText("Close").onLast().performClick()
        app.waitForText("Closed")
    }

    private companion object {
        const val B = "+255755111222"
    }
}
