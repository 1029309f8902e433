/*
 * Checks push handling end to end under Robolectric. A PushService is built and called directly,
 * either with a RemoteMessage or with a new token. The tests then watch three things: the shadow
 * NotificationManager, the screen that the notification's intent opens, and the device lists on
 * the wallet server and the ride server. The last test checks PushRegistry on its own preferences.
 * It follows tokens through a post, a failed post, and a delete that has to wait.
 */
package com.velsarel.wallet

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import com.velsarel.wallet.stubs.devices
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Push, links, language. */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val host = Host(signedIn = true)
    /**
     * Carpool gets this same Host, so its ride server starts beside host.api. That is also why
     * host must start first in the chain.
     */
    private val carpool = Carpool(host)
    private val app = createEmptyComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(host).around(carpool).around(app)
    private val ctx get() = ApplicationProvider.getApplicationContext<Application>()

    /** A push as FCM hands it to the service: a notification block (or none) and its data. */
    private fun push(id: String, title: String?, vararg data: Pair<String, String>) =
        Robolectric.buildService(PushService::class.java).create().get().onMessageReceived(RemoteMessage(Bundle().apply {
            putString("google.message_id", id)
            // RemoteMessage reads its notification block from the gcm.n.* keys. With a null title
            // the message carries data only, and each data pair becomes a plain string extra.
            if (title != null) { putString("gcm.n.e", "1"); putString("gcm.n.title", title); putString("gcm.n.body", "Tap to see it.") }
            data.forEach { (k, v) -> putString(k, v) }
        }))

    private fun notifications() = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * Read under carpool.stub.lock so the map is read in one piece. The second value of each pair
     * is compared as the token.
     */
    private fun rideDevices() = synchronized(carpool.stub.lock) { carpool.stub.devices.values.map { it.second } }

    /**
     * A tab counts as open only when a node with its title is also selected. Matching text
     * elsewhere on the screen does not count.
     */
    private fun onTab(title: String) = app.onAllNodes(hasText(title) and isSelected()).fetchSemanticsNodes().isNotEmpty()

    @Test fun aPushShowsANotificationWhoseTapOpensItsSheet() {
        // Granted before launch so the push can be posted as a notification.
        shadowOf(ctx).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        app.waitUntil(20_000) { onTab("Home") }
        // A data-only push shows nothing.
        push("m0", null, "kind" to "balance")
        assertTrue(notifications().isEmpty())
        push("m1", "Your card", "kind" to "card", "tab" to "cards")
        // single() also proves that the data-only push m0 added nothing.
        val n = notifications().single()
        assertEquals("Your card", n.extras.getString(Notification.EXTRA_TITLE))
        // Hands the notification's saved intent to the running activity through newIntent, as a
        // tap on it would.
        main.newIntent(shadowOf(n.contentIntent).savedIntent)
        app.waitForText("Card issuing isn't enabled on this account.")
    }

    @Test fun aTappedPushWaitsForTheAppLock() {
        runBlocking { AppPin(ctx).set("482915") }
        // A "pay" tab is redirected by kind: a circle payout opens Save.
        push("m2", "Your payout is in", "kind" to "mchezo_payout", "tab" to "pay", "ref" to "7")
        // The activity starts fresh from the notification's intent, so the app lock comes before
        // the target tab.
        Robolectric.buildActivity(MainActivity::class.java, shadowOf(notifications().single().contentIntent).savedIntent).setup()
        app.waitForText("Enter your PayNest PIN", substring = true)
        "482915".forEach { app.onNode(hasContentDescription(it.toString()) and hasClickAction()).performClick() }
        app.waitUntil(20_000) { onTab("Save") }
    }

    @Test fun aNewTokenIsRegisteredWithBothServersUntilSignOut() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        app.waitUntil(20_000) { onTab("Home") }
        Robolectric.buildService(PushService::class.java).create().get().onNewToken("fcm-1")
        app.waitUntil(20_000) { host.api.devices.isNotEmpty() && rideDevices().isNotEmpty() }
        val d = host.api.devices.single()
        // The phone number is the signed-in account's, and the language reads en under the default
        // configuration.
        assertEquals(listOf("fcm-1", "255712345678", "android", "en"), listOf(d.token, d.phone, d.platform, d.lang))
        assertEquals(listOf("fcm-1"), rideDevices())
        app.onNodeWithContentDescription("Profile and settings").performClick()
        app.onNodeWithText("Sign out").performScrollTo().performClick()
        app.waitForText("Sign in to PayNest")
        app.waitUntil(15_000) { host.api.devices.isEmpty() && rideDevices().isEmpty() }
    }

    /**
     * The sw qualifier runs the test with Kiswahili resources, so the Home tab appears under its
     * Kiswahili label.
     */
    @Config(qualifiers = "sw")
    @Test fun aKiswahiliPhoneGetsTheAppInKiswahili() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        app.waitUntil(20_000) { onTab("Nyumbani") }
        assertTrue(app.has("Gundua"))
    }

    /**
     * register gets a session, a token, a check that the token is still current, a post, and a
     * trailing delete. Here it returns true only for t1. t0 is refused unposted while not current.
     * t1 is posted. t2 fails with 503 and leaves t1 registered. t3 is posted, then current flips,
     * and its delete fails with 503, so s1 with t3 is kept for later. The retry is answered with
     * 404, which drops it.
     */
    @Test fun theRegistryPostsOnlyACurrentTokenAndKeepsItsSlotsWhenAPostFails() = runBlocking {
        val r = PushRegistry(ctx.getSharedPreferences("push-test", Context.MODE_PRIVATE))
        val posted = mutableListOf<String>()
        var current = false
        val post: suspend (String) -> Unit = { posted += it }
        // A token already superseded is never posted.
        assertFalse(r.register("s1", "t0", { current }, post) {})
        assertTrue(posted.isEmpty())
        current = true
        assertTrue(r.register("s1", "t1", { current }, post) {})
        // A failed POST leaves the slots as they were.
        assertFalse(r.register("s1", "t2", { current }, { throw ApiError("Down", 503) }) {})
        assertEquals("t1", r.registered)
        assertNull(r.registering)
        // Superseded while posting: the token is deleted again; a failed DELETE waits, and a 404 drops it.
        assertFalse(r.register("s1", "t3", { current }, { current = false }) { throw ApiError("Down", 503) })
        assertEquals("s1" to "t3", r.pendingDelete)
        r.retryPending { _, _ -> throw ApiError("Gone", 404) }
        assertNull(r.pendingDelete)
        assertEquals("t1", r.registered)
    }
}
