/*
 * Robolectric tests cover the business side of the wallet, driving Compose screens while the
 * server under host.api keeps the business, its links, store, products, Discover listings and
 * bookings. Most tests call opened. It registers a business for the signed-in phone, applies extra
 * server setup, sets the PIN, launches MainActivity on the Business tab and waits for a text
 * showing that the dashboard has loaded. The UI is tapped through helpers that take the topmost
 * match. Outcomes are checked on the server's records, read through biz, me and neema, with
 * host.api.lock taken where the test touches biz.links.
 */
package com.velsarel.wallet

import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import android.net.Uri
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.velsarel.wallet.stubs.Biz
import com.velsarel.wallet.stubs.BizListing
import com.velsarel.wallet.stubs.HttpPatch
import com.velsarel.wallet.stubs.MarketStub
import com.velsarel.wallet.stubs.WalletApiStub
import com.velsarel.wallet.stubs.addBusiness
import com.velsarel.wallet.stubs.bizOrder
import com.velsarel.wallet.stubs.bizProduct
import com.velsarel.wallet.stubs.business
import com.velsarel.wallet.stubs.market
import com.velsarel.wallet.stubs.openStoreOnWeb
import com.velsarel.wallet.stubs.payLink
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The business account, its store, orders, import, Discover listings and bookings. */
@RunWith(RobolectricTestRunner::class)
class BusinessTest {
    private val host = Host(signedIn = true)
    private val app = createEmptyComposeRule()
    /**
     * The empty compose rule starts no activity, so each test builds MainActivity itself through
     * Robolectric and chooses its own launch intent.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(host).around(app)
    private val ctx get() = ApplicationProvider.getApplicationContext<Context>()
    private val me get() = host.api.user(host.phone)!!
    /**
     * The business is looked up afresh on each read; !! fails the test when the server has none
     * for this user.
     */
    private val biz: Biz get() = host.api.business.of(me)!!
    /**
     * The activity is kept so the photos test can deliver photo-picker results to the running
     * activity.
     */
    private lateinit var activity: MainActivity

    /** Sets the server up, then opens the wallet on the Business tab, as a push with tab=business does. */
    private fun business(setup: WalletApiStub.() -> Unit = {}) {
        HttpPatch.allow()
        host.api.setup()
        runBlocking { AppPin(ctx).set(PIN) }
        Prefs(ctx).chooseAppLock(false)
        // The activity is built only after the server, PIN and app-lock choice are in place, so
        // its first load sees them.
        activity = Robolectric.buildActivity(MainActivity::class.java, Intent(ctx, MainActivity::class.java).putExtra("kind", "info").putExtra("tab", "business")).setup().get()
    }
    // Waits for [ready] in the Bookings card: the dashboard has then loaded, and nothing moves under a tap.
    private fun opened(ready: String = "No open bookings.", setup: WalletApiStub.() -> Unit = {}) {
        // The business is registered before the test's own setup, so setup blocks can already
        // reach biz.
        business { addBusiness(host.phone, "Duka la Amani"); setup() }
        app.waitForText(ready, substring = true)
    }

    // The open sheet lies over what is below it, so the last match is the one on top.
    private fun tap(text: String) =
        app.onAllNodes((hasText(text) or hasContentDescription(text)) and hasClickAction()).onLast().apply { runCatching { performScrollTo() } }.performClick()
    /**
     * Unlike tap, this returns the topmost matching node without clicking it, so a test can assert
     * whether the node is enabled.
     */
    private fun button(text: String) = app.onAllNodes(hasText(text) and hasClickAction()).onLast()
    /**
     * A negative field counts from the end: with four editable fields, the default -1 picks index
     * 3, the last. A field of 0 or more is used as the index itself.
     */
    private fun type(text: String, field: Int = -1) = app.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size.let { n ->
        app.onAllNodes(hasSetTextAction())[if (field < 0) n + field else field].performScrollTo().performTextReplacement(text)
    }
    private fun authorize() {
        // The test waits for the PIN prompt first, so no digit is pressed before the keypad is
        // shown.
        app.waitForText("Enter your PIN")
        PIN.forEach { d -> app.onNode(hasContentDescription(d.toString()) and hasClickAction()).performClick() }
    }
    private fun paid(amount: Double, payer: String) = host.api.run {
        // The link is written under host.api.lock, the same lock this file takes to read
        // biz.links. It is then paid through its pay URL in payer's name.
        synchronized(lock) { biz.links["l1"] = amount }
        payLink("${url}pay/l1", payer)
    }

    @Test fun aBusinessAccountOpensWithANameOfTwoCharactersOrMore() {
        business()
        app.waitForText("Get paid by mobile money and card")
        type("A")
        button("Open business account").assertIsNotEnabled()
        type("Duka la Amani")
        tap("Open business account")
        app.waitForText("Unverified")
        assertEquals("Duka la Amani", biz.name)
    }

    @Test fun aCustomerOpensABusinessFromTheProfileAndReachesItsSheets() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        app.tapWhenStill(hasContentDescription("Profile and settings") and hasClickAction())
        app.waitForText("Security & privacy")
        tap("Business")
        app.waitForText("Get paid by mobile money and card")
        type("Duka la Amani")
        tap("Open business account")
        app.waitForText("No open bookings.", substring = true)
        for ((button, sheet) in listOf("Request a payment" to "Create link and QR", "Withdraw" to "To your own number", "Verify" to "Verify your business")) {
            tap(button)
            app.waitForText(sheet, substring = true)
            tap("Close")
        }
    }

    @Test fun theSixMonthReportShowsTheMoneyReceivedByMonth() {
        host.api.addBusiness(host.phone, "Duka la Amani")
        // Of the three credits, the report is expected to count only the first two, 20,000 +
        // 10,000 = 30,000 from two counterparties. The plain 50,000 credit is not part of the
        // totals checked below.
        host.api.credit(host.phone, 20_000.0, lineType = "payment_gross", counterparty = "Neema Ally")
        host.api.credit(host.phone, 10_000.0, lineType = "internal_balance_transfer_incoming", counterparty = "Jabari Said")
        host.api.credit(host.phone, 50_000.0)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        app.tapWhenStill(hasContentDescription("Profile and settings") and hasClickAction())
        app.waitForText("Security & privacy")
        tap("Business")
        app.waitForText("No open bookings.", substring = true)
        tap("6-month report")
        app.waitForText("From 2 people and businesses · 2 payments")
        // The current month's heading is formatted in the US locale as a full month name followed
        // by the year.
        app.waitForText(java.time.YearMonth.now().format(java.time.format.DateTimeFormatter.ofPattern("LLLL yyyy", java.util.Locale.US)))
        app.waitForText(Pesa.money(30_000.0, "TZS", true))
    }

    @Test fun theDashboardShowsTheBalanceAndRecentPayments() {
        opened { paid(10_000.0, "Neema Ally") }
        app.waitForText("Neema Ally")
        // A 10,000 payment is expected to show as 9,850 net with a 150 fee (1.5%), while the
        // month's total counts the gross 10,000.
        app.onAllNodesWithText("TZS 9,850").fetchSemanticsNodes().isNotEmpty().let(::assertTrue)
        app.waitForText("fee TZS 150", substring = true)
        app.waitForText("This month TZS 10,000 of TZS 2,000,000 limit until verified")
    }

    @Test fun aPaymentLinkIsMadeAndPaidIntoTheBalance() {
        opened()
        tap("Request a payment")
        app.waitForText("Create link and QR")
        button("Create link and QR").assertIsNotEnabled()
        // Create link stays off until an amount is chosen; picking the 20,000 amount turns it on.
        tap("20,000")
        tap("Create link and QR")
        app.waitForText("Show this code or share the link")
        // single() fails unless exactly one link was created.
        val link = synchronized(host.api.lock) { biz.links.entries.single() }
        assertEquals(20_000.0, link.value, 0.0)
        host.api.payLink("${host.api.url}pay/${link.key}", "Juma")
        // The 20,000 paid in, less 300 (the same 1.5% seen on the dashboard), leaves 19,700.
        assertEquals(19_700.0, biz.balance, 0.001)
    }

    @Test fun aWithdrawalGoesToTheOwnersNumberAndNoMoreThanTheBalance() {
        opened { paid(50_000.0, "Neema Ally") }
        app.waitForText("Neema Ally")
        tap("Withdraw")
        app.waitForText("To your own number", substring = true)
        // The 50,000 payment left 49,250 after its 750 fee, so a 100,000 withdrawal keeps its
        // button off.
        tap("100,000")
        button("Withdraw TZS 100,000").assertIsNotEnabled()
        tap("10,000")
        tap("Withdraw TZS 10,000")
        authorize()
        app.waitForText("Sent. It usually arrives within a minute.")
        // 49,250 after the fee, less the 10,000 sent.
        assertEquals(50_000.0 - 750 - 10_000, biz.balance, 0.001)
        // The last business transaction's counterparty ends with the signed-in owner's number.
        assertTrue(biz.txns.last().counterparty.endsWith("+255712345678"))
    }

    @Test fun verificationNeedsAFullTinAndALicence() {
        opened()
        tap("Verify")
        app.waitForText("Verify your business")
        // Field 0 takes the TIN and field 1 the licence. An 8-digit TIN keeps Send off, and 9
        // digits turn it on.
        type("12345678", 0)
        type("bl-2024", 1)
        button("Send for review").assertIsNotEnabled()
        type("123456789", 0)
        tap("Send for review")
        app.waitForText("In review")
        assertTrue(biz.submitted)
    }

    @Test fun theWebDashboardOpensItsOneTimeLink() {
        opened()
        tap("Open business dashboard")
        var opened: Intent? = null
        app.waitUntil(20_000) {
            // Started activities are taken in order until one with ACTION_VIEW appears; any others
            // taken on the way are dropped.
            opened = generateSequence { shadowOf(ctx as Application).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW }
            opened != null
        }
        // Only the start of the opened URL is compared.
        assertTrue(opened!!.dataString!!.startsWith("https://business.velsarel.example/auth/"))
    }

    @Test fun myStoreOpensAndClosesFromItsCard() {
        opened {
            openStoreOnWeb(host.phone, "Amani Crafts", "amani-crafts")
            bizProduct(host.phone, "Kikapu basket", 15_000.0, 4)
            bizProduct(host.phone, "Kanga", 8_000.0, 0)
            bizOrder(host.phone, "Neema", listOf(Triple("Kanga", 1, 8_000.0)))
        }
        // Both products are counted, even Kanga with 0 stock, and Neema's single order is the one
        // to handle.
        app.waitForText("2 products · 1 order to handle")
        tap("My store")
        app.waitForText("Open store")
        tap("Open store")
        app.waitForText("Share store link")
        assertEquals("active", biz.store!!["status"])
        // The first Close store is on the store screen, and the second confirms it in the dialog.
        // The store's status then goes back to draft.
        tap("Close store")
        app.waitForText("Close your store?")
        tap("Close store")
        app.waitForText("Open store")
        assertEquals("draft", biz.store!!["status"])
    }

    @Test fun aSellerAcceptsThenDeliversAnOrder() {
        opened {
            openStoreOnWeb(host.phone, "Amani Crafts", "amani-crafts")
            bizOrder(host.phone, "Neema", listOf(Triple("Kanga", 2, 16_000.0)), method = "delivery", address = "Sinza")
        }
        app.waitForText("My store")
        tap("My store")
        val order = biz.orders.single()
        app.waitForText("Order #${order.id}", substring = true)
        tap("Order #${order.id}")
        app.waitForText("Deliver to: Sinza")
        // Each action is tapped twice, first on the order and then on its confirmation. The new
        // status is awaited on the server's order object.
        tap("Accept")
        tap("Accept")
        app.waitUntil(20_000) { order.status == "confirmed" }
        tap("Mark delivered")
        tap("Mark delivered")
        app.waitUntil(20_000) { order.status == "delivered" }
    }

    @Test fun scanningMyWebsiteAddsNewProductsAndUpdatesPrices() {
        opened {
            openStoreOnWeb(host.phone, "Amani Crafts", "amani-crafts")
            bizProduct(host.phone, "Kikapu basket", 15_000.0, 4)
            // The site's page carries two JSON-LD products: one matching the existing basket at a
            // new price of 18,000, and a new bracelet at 6,000.
            business.sites["myshop.example"] = """<html><script type="application/ld+json">[
                {"@type":"Product","name":"Kikapu basket","offers":{"price":"18000"}},
                {"@type":"Product","name":"Beaded bracelet","description":"Maasai beads","offers":{"price":"6000"}}
            ]</script></html>"""
        }
        app.waitForText("My store")
        tap("My store")
        app.waitForText("Kikapu basket")
        tap("Scan my store")
        // The placeholder is awaited so the address field exists before typing.
        app.waitForText("myshop.com")
        type("myshop.example")
        tap("Scan my store")
        app.waitForText("Solo found 2 products on myshop.example.")
        // The two changes are one price update and one new product.
        tap("Update my shop (2 changes)")
        app.waitForText("Done. 1 new products added as drafts, 1 prices updated.")
        // The basket keeps its active status at the new price, while the added bracelet is stored
        // as a draft.
        assertEquals(listOf(18_000.0 to "active", 6_000.0 to "draft"), biz.products.map { it.price to it.status })
    }

    @Test fun aListingIsPublishedOnlyWhenReadyThenEditedAndPaused() {
        opened()
        tap("Add")
        app.waitForText("List what you offer")
        tap("Category")
        tap("Stays")
        // performTextReplacement replaces the field each time, so field 0 ends with the full
        // title. Fields 2 and 3 take the town and the price.
        type("Se", 0)
        type("Sea view room", 0)
        type("Kigamboni", 2)
        type("60000", 3)
        tap("Publish")
        app.waitUntil(20_000) { biz.listings.isNotEmpty() }
        app.waitForText("Pause")
        val l = biz.listings.single()
        // The Stays category is stored as stay, and the typed 60000 is stored as a number and
        // compared as 60,000L.
        assertEquals("stay" to 60_000L, l.category to (l.fields["price"] as Number).toLong())
        tap("Pause")
        app.waitUntil(20_000) { !l.active }
        app.waitForText("Paused", substring = true)
        tap("Edit")
        app.waitForText("Edit listing")
        type("Sea view room with breakfast", 0)
        tap("Save changes")
        // The edit is confirmed on the server's stored fields, not only on screen.
        app.waitUntil(20_000) { l.fields["title"] == "Sea view room with breakfast" }
        app.waitForText("Your listings")
    }

    @Test fun aTitleOfTwoCharactersKeepsPublishOff() {
        opened()
        tap("Add")
        app.waitForText("List what you offer")
        tap("Category")
        tap("Stays")
        type("Se", 0)
        type("Kigamboni", 2)
        type("60000", 3)
        button("Publish").assertIsNotEnabled()
        // A two-character title keeps Publish off; three characters turn it on.
        type("Sea", 0)
        button("Publish").assertIsEnabled()
    }

    @Test fun homeShowsMyStoreWhereABusinessExists() {
        HttpPatch.allow()
        host.api.addBusiness(host.phone, "Duka la Amani")
        host.api.openStoreOnWeb(host.phone, "Amani Crafts", "amani-crafts")
        Robolectric.buildActivity(MainActivity::class.java).setup()
        app.waitForText("Amani Crafts")
        tap("My store")
        app.waitForText("Open store")
    }

    @Test fun aListingsPhotosAreAddedAndRemoved() {
        val listing = BizListing("lst_9", "stay", mutableMapOf("title" to "Sea view room", "town" to "Kigamboni", "price" to 60_000.0), photos = mutableListOf("ph_9"))
        // The listing is added with one stored photo id, and a generated JPEG is served under that
        // same id.
        opened { biz.listings += listing; business.photos["ph_9"] = jpeg() }
        app.waitForText("Sea view room")
        tap("Photos")
        app.waitForText("Listing photos")
        tap("Remove photo")
        app.waitUntil(20_000) { listing.photos.isEmpty() }
        app.waitForText("Add photos")
        // A picked photo whose file is gone is skipped with a word, and another can be picked.
        tap("Add photos")
        // The picker's intent is answered with a file URI in the cache directory, for a file that
        // was never written.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(java.io.File(ctx.cacheDir, "gone.jpg"))))
        app.waitForText("Couldn't read that photo. Try another one.")
        // The picked photo comes back from the photo picker and is sent as a JPEG.
        tap("Add photos")
        val file = java.io.File(ctx.cacheDir, "room.jpg").apply { writeBytes(jpeg()) }
        // This time the file exists, and its JPEG bytes are what the app reads from the returned
        // URI.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        app.waitUntil(20_000) { listing.photos.size == 1 }
        app.waitForText("Remove photo")
    }

    private val neema get() = host.api.user("255700111222")!!

    /** Neema's booking of one of the business's Discover listings, paid from her wallet and held, as the app would book it. */
    private fun WalletApiStub.booking(title: String, status: String, kind: String? = null): MarketStub.Booking {
        // The market business matching biz.id is reused, or else created and registered, so a
        // second booking goes to the same shop.
        val shop = market.businesses.firstOrNull { it.id == biz.id } ?: MarketStub.Biz(biz.id, biz.name, "255744000111", me.id).also { market.businesses += it }
        val l = market.listing(shop, "service", title, 20_000.0, kind = kind, license = "MCT-1234")
        // Neema is credited 50,000 only while she has no transactions. Two bookings in one test
        // therefore share one credit: 50,000 − 2 × 20,000 = 10,000.
        addUser("255700111222", "Neema Ally").takeIf { it.txns.isEmpty() }?.let { credit(it.phone, 50_000.0) }
        // Each booking takes 20,000 from her wallet before the booking record is stored.
        post(neema, "market_booking", -20_000.0, "TZS", shop.name)
        return MarketStub.Booking(nextId("bk"), l, neema, 1.0, 20_000.0, null, null, "Flat in Sinza", Instant.now(), status).also { market.bookings += it }
    }

    @Test fun aBookingIsDeclinedWithTheMoneyBackAndAnotherAccepted() {
        lateinit var cleaning: MarketStub.Booking
        lateinit var garden: MarketStub.Booking
        opened("Deep cleaning") { cleaning = booking("Deep cleaning", "requested"); garden = booking("Garden care", "requested") }
        // Newest first, so the last Decline is the cleaning's.
        tap("Decline")
        app.waitUntil(20_000) { !app.has("Deep cleaning") }
        assertEquals("declined", cleaning.status)
        // The declined booking's 20,000 comes back: 10,000 + 20,000 = 30,000.
        assertEquals(30_000.0, neema.main.balance, 0.001)
        tap("Accept")
        app.waitForText("Accepted. The customer's money is held", substring = true)
        assertEquals("accepted", garden.status)
    }

    @Test fun aProblemReportIsRefundedInPartNoMoreThanWasPaid() {
        lateinit var b: MarketStub.Booking
        opened("Neema Ally: Nobody came.") {
            b = booking("Deep cleaning", "accepted")
            // The open dispute holds the customer's message, which is the text opened waits for on
            // the dashboard.
            b.dispute = MarketStub.Dispute("not_done", "open", Instant.now(), Instant.now().plus(3, ChronoUnit.DAYS), mutableListOf(Triple("customer", "Nobody came.", Instant.now())))
        }
        tap("Refund")
        app.waitForText("Up to TZS 20,000. It goes back to the customer's VelsaRel wallet.")
        // 25,000 is above the 20,000 paid, so Refund stays off; 5,000 is within it.
        type("25,000")
        button("Refund").assertIsNotEnabled()
        type("5,000")
        tap("Refund")
        authorize()
        app.waitForText("Partly refunded")
        // With one booking, Neema had 30,000; the 5,000 refund brings her to 35,000.
        assertEquals(5_000.0 to 35_000.0, b.refunded to neema.main.balance)
    }

    @Test fun aDoctorWritesTheOutcomeOfAConsultation() {
        lateinit var b: MarketStub.Booking
        opened("Write the outcome") { b = booking("Online consultation", "accepted", kind = "telehealth") }
        tap("Write the outcome")
        app.waitForText("Outcome for Neema Ally")
        button("Save outcome").assertIsNotEnabled()
        type("Drink plenty of water and rest for two days.")
        tap("Save outcome")
        app.waitUntil(20_000) { !app.has("Write the outcome") }
        // The saved outcome lands on the booking's consult map as advice, next to the typed text.
        assertEquals("advice" to "Drink plenty of water and rest for two days.", b.consult!!["outcome"] to b.consult!!["advice"])
    }

    private fun jpeg() = java.io.ByteArrayOutputStream().also {
        // A 40 × 30 bitmap compressed to JPEG at quality 90 gives real image bytes, both for the
        // served photo and for the picked file.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
    }.toByteArray()

    /**
     * The PIN that business sets and authorize enters.
     */
    private companion object { const val PIN = "482915" }
}
