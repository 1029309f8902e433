/*
 * Exercises the buyer side of the shop through MainActivity under Robolectric, on a tall screen so
 * sideways rows need no scrolling. The rule chain starts the host, then the seed rule builds one
 * store, its products and the 50,000 wallet credit, and only then does the activity launch. Most
 * tests enter through openShop, which can pre-fill the bag and sets the app PIN. Some first place
 * an order through the Api client with order() and advance it with moveOrder. Assertions read the
 * stub's bag, orders, balances and stock after the UI acts.
 */
package com.velsarel.wallet

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.velsarel.wallet.stubs.Catalogue
import com.velsarel.wallet.stubs.moveOrder
import com.velsarel.wallet.stubs.shop
import com.velsarel.wallet.stubs.shopMessage
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

/** The shop for buyers: browse, product, store, bag, checkout, orders, messages. */
@RunWith(RobolectricTestRunner::class)
// Tall enough that a chip in a sideways row shows without scrolling the page.
@Config(qualifiers = "w360dp-h1600dp")
class ShopTest {
    private val host = Host(signedIn = true)
    private val app = createAndroidComposeRule<MainActivity>()
    private val ctx get() = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Filled by the seed rule before each test; reading them earlier throws.
     */
    private lateinit var duka: Catalogue.Store
    private lateinit var dress: Catalogue.Product
    private lateinit var honey: Catalogue.Variant
    // A shop with pickup and delivery, a dress in two sizes (L sold out) and honey; 50,000 in the wallet.
    private val seed = object : ExternalResource() {
        // Runs inside host.api.shop, so addStore and addProduct are the stub's catalogue builders;
        // each Triple is one variant's price, stock and options.
        override fun before() = host.api.shop {
            duka = addStore("duka-la-mama", "Duka la Mama", deliveryFee = 2_000.0, description = "Fresh from Kariakoo")
            // The 10.0 works as a percentage: on a 16,000 bag it takes off 1,600.
            duka.codes["KARIBU10"] = 10.0
            dress = addProduct(duka, "Kitenge dress", "fashion", Triple(30_000.0, 3, listOf("Size" to "M")), Triple(32_000.0, 0, listOf("Size" to "L")))
            honey = addProduct(duka, "Honey 500 g", "food", Triple(8_000.0, 10, emptyList())).variants.single()
            host.api.credit(host.phone, 50_000.0)
            // As past taps leave it: the Shop is the first of the Home shortcuts.
            ctx.getSharedPreferences("velsarel_local", Context.MODE_PRIVATE).edit().putString("serviceUse", "SHOP:9").commit()
            // before() must return Unit, whatever the shop block would otherwise yield.
            Unit
        }
    }
    /**
     * host goes first so host.api exists for the seed, and the activity goes last so it starts on
     * the seeded shop.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(host).around(seed).around(app)

    private val me get() = host.api.user(host.phone)!!
    private fun tap(text: String, scroll: Boolean = true) = app.tapWhenStill(hasText(text) and hasClickAction(), scroll)
    private fun tapDesc(label: String) = app.tapWhenStill(hasContentDescription(label) and hasClickAction())
    /**
     * Restricts the match to dialog descendants, where the confirm button shares its text with the
     * button that opened the dialog.
     */
    private fun tapInDialog(text: String) = app.onNode(hasText(text) and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
    /**
     * onNode fails unless exactly one text field is on screen.
     */
    private fun type(text: String) = app.onNode(hasSetTextAction()).performTextInput(text)
    private fun pin() = "482915".forEach { tapDesc(it.toString()) }

    private fun openShop(bag: Map<Catalogue.Variant, Int> = emptyMap()) {
        // Writes the bag quantities into the stub by variant id before the activity reads them.
        host.api.shop { bag.forEach { (v, q) -> bag(me)[v.id] = q } }
        // Sets the app PIN that pin() keys in.
        runBlocking { AppPin(ctx).set("482915") }
        // The wallet asks for its promo cards once the service gates are set.
        app.waitUntil(20_000) { "GET api/app/content" in host.api.log }
        tapDesc("Shop")
        app.waitForText("Honey 500 g")
    }

    /** Places a pickup order for [qty] honey through the API, as an earlier checkout would have. */
    private fun order(qty: Int): Int = runBlocking {
        val api = Api(Session(ctx).getToken())
        addToCart(api, honey.id, qty)
        // expected_total must match the stub's price at call time, which is 8,000 × qty while
        // honey is unchanged.
        val s = JSONObject().put("store_id", duka.id).put("method", "pickup").put("expected_total", 8_000.0 * qty)
        api.shopCheckout(UUID.randomUUID().toString(), JSONArray().put(s)).second.single().id
    }

    private fun checkout() {
        // The cart button's description carries the bag's total quantity, summed across variants.
        tapDesc("Cart, ${host.api.shop { bag(me).values.sum() }} items")
        tap("Continue to checkout")
        app.waitForText("Pay from your wallet")
    }

    @Test fun browseFiltersByCategoryStockAndSearch() {
        openShop()
        tap("Food")
        // Filtering to Food hides the fashion dress, and All brings it back.
        app.waitUntil(20_000) { !app.has("Kitenge dress") }
        tap("All")
        app.waitForText("Kitenge dress")
        type("kitenge")
        // The search matches regardless of case: kitenge finds only the Kitenge dress.
        app.waitUntil(20_000) { !app.has("Honey 500 g") }
        app.waitForText("1 product")
    }

    @Test fun aProductIsChosenAndAddedToTheBag() {
        openShop()
        tap("Kitenge dress")
        app.waitForText("Choose Size")
        // L was seeded with no stock and M with 3, hence the two messages.
        tap("L")
        app.waitForText("Sold out")
        tap("M")
        app.waitForText("Only 3 left")
        tapDesc("One more")
        // One more raises the quantity to 2, so 2 × 30,000 = 60,000.
        tap("Add to bag · TZS 60,000")
        app.waitForText("Added to your bag")
        // Only the M variant's id is in the bag, at quantity 2.
        assertEquals(mapOf(dress.variants[0].id to 2), host.api.shop { bag(me).toMap() })
    }

    @Test fun theStorePageShowsTheShopAndItsGoods() {
        openShop()
        tap("Kitenge dress")
        app.waitForText("Choose Size")
        tapDesc("More from Duka la Mama")
        app.waitForText("Fresh from Kariakoo")
        app.onNodeWithText("Pickup at the shop · Delivery TZS 2,000").assertExists()
        app.onNodeWithText("Honey 500 g").assertExists()
    }

    @Test fun theBagChangesQuantitiesAndItsTotalAddsUp() {
        openShop(mapOf(honey to 2))
        tapDesc("Cart, 2 items")
        app.waitForText("2 items · One seller")
        // Pickup is the default where the shop offers it: no delivery row, and the total is the items.
        assertFalse(app.has("Delivery · Duka la Mama"))
        // 2 × 8,000 = 16,000 appears in three places, as pickup adds no fee.
        app.onAllNodesWithText("TZS 16,000").assertCountEquals(3)
        tapDesc("One more")
        // 3 × 8,000 = 24,000 after one more.
        app.waitForText("TZS 24,000")
        assertEquals(3, host.api.shop { bag(me)[honey.id] })
        tap("Remove")
        app.waitForText("Your bag is empty.")
    }

    @Test fun checkoutHoldsTheMoneyAndTheOrderCanBeCancelled() {
        openShop(mapOf(honey to 2))
        checkout()
        tap("Confirm order · TZS 16,000")
        pin()
        app.waitForText("Order placed")
        // The 16,000 is held as reserved, not taken, until the order completes or is cancelled.
        assertEquals(16_000.0, me.main.reserved, 0.001)
        tap("My orders")
        app.waitForText("Waiting for the shop")
        tap("Duka la Mama")
        app.waitForText("Cancel order")
        assertFalse(app.has("I've received it"))
        tap("Cancel order")
        app.waitForText("Cancel this order?")
        tapInDialog("Cancel order")
        app.waitForText("Cancelled")
        assertEquals(0.0, me.main.reserved, 0.001)
        // Stock reads 10 after the cancel, the seeded figure.
        assertEquals(10, honey.stock)
    }

    @Test fun aDeliveredOrderIsConfirmedAndPaysTheShop() {
        val id = order(1)
        // Moves the order through confirmed to delivered in the stub before the screen opens.
        host.api.moveOrder(id, "confirmed"); host.api.moveOrder(id, "delivered")
        openShop()
        tap("My orders", scroll = false)
        app.waitForText("Delivered")
        tap("Duka la Mama")
        app.waitForText("If you don't report a problem", substring = true)
        tap("I've received it")
        app.waitForText("Have you got everything?")
        tapInDialog("Yes, pay Duka la Mama")
        // "Completed" is a step of the timeline as well, so the server says when it is done.
        app.waitUntil(20_000) { host.api.shop { orders.single().status } == "completed" }
        // 50,000 − 8,000 = 42,000 once the held money is paid to the shop.
        assertEquals(42_000.0, me.main.balance, 0.001)
        assertEquals(8_000.0, duka.paid, 0.001)
    }

    @Test fun aProblemIsReportedAndTheMoneyStaysHeld() {
        val id = order(1)
        host.api.moveOrder(id, "confirmed")
        openShop()
        tap("My orders", scroll = false)
        app.waitForText("Accepted")
        tap("Duka la Mama")
        app.waitForText("Report a problem")
        tap("Report a problem")
        app.onNodeWithText("Send report").assertIsNotEnabled()
        type("The jar arrived broken")
        tap("Send report")
        app.waitForText("You reported: The jar arrived broken")
        assertFalse(app.has("I've received it"))
        // The reported order keeps its 8,000 reserved rather than paying out.
        assertEquals(8_000.0, me.main.reserved, 0.001)
    }

    @Test fun shopMessagesOpenFromAPushAndAShopCanBeStopped() {
        host.api.shopMessage(duka, host.phone, "New honey in stock!")
        // The push is tapped while the wallet is open: the intent reaches the same activity.
        val tapped = Intent().putExtra("kind", "shop_message")
        // onNewIntent is protected, so it is called reflectively on the UI thread with the push's
        // extra.
        app.runOnUiThread { ReflectionHelpers.callInstanceMethod<Unit>(app.activity, "onNewIntent", ReflectionHelpers.ClassParameter.from(Intent::class.java, tapped)) }
        app.waitForText("New honey in stock!")
        tap("Stop messages from Duka la Mama")
        app.waitForText("Allow messages from Duka la Mama")
        // shopMessage returns false once the shop is stopped for this user.
        assertFalse(host.api.shopMessage(duka, host.phone, "Sale today"))
    }

    @Test fun shopMessagesOpenFromTheMarket() {
        host.api.shopMessage(duka, host.phone, "New honey in stock!")
        openShop()
        tap("Shop messages", scroll = false)
        app.waitForText("New honey in stock!")
    }

    // ── The rules underneath ──

    @Test fun aDiscountCodeAndDeliveryChangeTheTotal() {
        openShop(mapOf(honey to 2))
        checkout()
        app.onNode(hasContentDescription("Discount code")).performScrollTo().performTextInput("bogus")
        tap("Apply")
        app.waitForText("That code isn't valid for this shop.")
        app.onNode(hasContentDescription("Discount code")).performTextClearance()
        // The lowercase code is accepted and shows as KARIBU10, as the stored order's code
        // confirms.
        app.onNode(hasContentDescription("Discount code")).performTextInput("karibu10")
        tap("Apply")
        app.waitForText("KARIBU10 applied: −TZS 1,600")
        tap("Delivery")
        app.waitForText("Add a delivery address for Duka la Mama.")
        app.onNode(hasContentDescription("Street and area")).performTextInput("Mtaa wa Uhuru 12")
        // 10% off 16,000 is 1,600, giving 14,400, plus the 2,000 delivery fee = 16,400.
        app.onNodeWithText("Confirm order · TZS 16,400").assertExists()
        tap("Confirm order · TZS 16,400")
        pin()
        app.waitForText("Order placed")
        val o = host.api.shop { orders.single() }
        assertEquals(listOf(16_400.0, 1_600.0, "KARIBU10", "delivery"), listOf(o.total, o.discount, o.code, o.method))
    }

    @Test fun changedPricesAreShownAndConfirmedAgain() {
        openShop(mapOf(honey to 2))
        checkout()
        // The price changes after the checkout screen showed 16,000, so the first confirm meets
        // the changed-price notice.
        host.api.shop { honey.price = 9_000.0 }
        tap("Confirm order · TZS 16,000")
        pin()
        app.waitForText("Prices changed since you opened your bag", substring = true)
        // 2 × 9,000 = 18,000 must be confirmed with a second PIN.
        tap("Confirm new total · TZS 18,000")
        pin()
        app.waitForText("Order placed")
        assertEquals(18_000.0, host.api.shop { orders.single().total }, 0.001)
    }

    @Test fun aShortBalanceOffersToAddMoney() {
        // 2 × 30,000 = 60,000 is more than the 50,000 wallet.
        host.api.shop { honey.price = 30_000.0 }
        openShop(mapOf(honey to 2))
        checkout()
        tap("Confirm order · TZS 60,000")
        pin()
        app.waitForText("Not enough money in your wallet. Available: TZS 50,000")
        // onLast allows Add money to appear more than once on screen.
        app.onAllNodesWithText("Add money").onLast().assertExists()
        // The refused checkout creates no order.
        assertEquals(0, host.api.shop { orders.size })
    }

    @Test fun anItemThatSellsOutCantBeAdded() {
        openShop()
        tap("Honey 500 g")
        app.waitForText("Add to bag · TZS 8,000")
        // Honey sells out after the product page already offered the add button, so the refusal
        // comes from the stub at tap time.
        host.api.shop { honey.stock = 0 }
        tap("Add to bag · TZS 8,000")
        app.waitForText("Sold out")
        assertEquals(emptyMap<Int, Int>(), host.api.shop { bag(me).toMap() })
    }
}
