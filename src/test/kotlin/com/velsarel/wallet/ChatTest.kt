/*
 * Robolectric tests cover a booking's chat room. The server under host.api holds the room, its
 * messages, location spots and call state, and each test opens the room from its notification.
 * Live location is fed through Robolectric's shadow LocationManager and moved forward by idling
 * the main looper. Intents the app starts for navigation, sharing and SMS are read back from the
 * shadow application. Results are checked both on screen and on theRoom, the only room on the
 * server.
 */
package com.velsarel.wallet

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.velsarel.wallet.stubs.WalletApiStub
import com.velsarel.wallet.stubs.openRoom
import com.velsarel.wallet.stubs.ring
import com.velsarel.wallet.stubs.rooms
import com.velsarel.wallet.stubs.say
import com.velsarel.wallet.stubs.share
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A booking's chat room, live location in it, the trip's safety, a video call's pass, status and end. */
@RunWith(RobolectricTestRunner::class)
class ChatTest {
    private val host = Host(signedIn = true)
    private val app = createAndroidComposeRule<MainActivity>()
    private val ctx get() = ApplicationProvider.getApplicationContext<Context>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(host).around(app)

    /**
     * Neema's number is written with a plus sign, while the signed-in user shows up on the server
     * as 255712345678.
     */
    private val neema = "+255754000111"
    private lateinit var room: String
    /**
     * single() fails the test unless the server holds exactly one room.
     */
    private val theRoom get() = host.api.rooms.single()

    /** A booking's room with Neema, set up on the server, then opened from its notice as the customer would. */
    private fun openRoom(setup: WalletApiStub.() -> Unit = {}) {
        host.api.addUser(neema, "Neema Mushi")
        room = host.api.openRoom(host.phone, neema)
        host.api.setup()
        // A chat_message notice pointing at the room is what the test taps to open it.
        host.api.notify(host.phone, "New message", "Neema wrote to you.", kind = "chat_message", ref = room)
        // A share left running by an earlier test in this process is stopped, as a sign-out would.
        LiveLocation.stop(ctx, Api(null), tellServer = false)
        app.activityRule.scenario.recreate()
        // The bell's label includes the unread count, so the test waits for it after the recreate
        // before clicking.
        app.waitUntil(20_000) { app.onAllNodes(hasContentDescription("Notifications, 1 unread")).fetchSemanticsNodes().isNotEmpty() }
        app.onNode(hasContentDescription("Notifications, 1 unread")).performClick()
        app.waitForText("New message")
        tap("New message")
        app.waitForText("Neema Mushi")
    }
    private fun tap(text: String) = app.onAllNodes(hasText(text) and hasClickAction()).onLast().performClick()
    private fun tapLabel(label: String) {
        app.waitUntil(20_000) { app.onAllNodes(hasContentDescription(label) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        app.onAllNodes(hasContentDescription(label) and hasClickAction()).onLast().performClick()
    }
    private fun send(text: String) {
        app.onAllNodes(hasSetTextAction()).onLast().performTextInput(text)
        tapLabel("Send")
    }
    /** The next activity the app starts for [action]. */
    private fun started(action: String): Intent {
        var found: Intent? = null
        // Intents are taken from the shadow in order until one matches the action; any skipped on
        // the way are consumed.
        app.waitUntil(20_000) { found = generateSequence { shadowOf(ctx as Application).nextStartedActivity }.firstOrNull { it.action == action }; found != null }
        return found!!
    }
    private fun fix(lat: Double, lng: Double) {
        // The share listens on the activity's LocationManager.
        val lm = app.activity.getSystemService(LocationManager::class.java)
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; time = System.currentTimeMillis()
            elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
        })
        // Updates come at most every 3 s of the device's clock.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3))
    }

    @Test fun messagesComeInAndGoOut() {
        openRoom { say(room, neema, "I'm at the gate") }
        app.waitForText("I'm at the gate")
        // One that comes in just before a send still shows after it.
        host.api.say(room, neema, "Blue gate, left side")
        send("Coming down")
        // The send is checked on the server: the text from the signed-in number reached the room.
        app.waitUntil(20_000) { theRoom.messages.any { it.text == "Coming down" && it.from.phone == "255712345678" } }
        host.api.say(room, neema, "See you")
        app.waitForText("See you", ms = 10_000)
        // A 1 s wait is enough here, since the earlier message is expected to be on screen already
        // beside the newer ones.
        app.waitForText("Blue gate, left side", ms = 1_000)
    }

    @Test fun aFailedSendKeepsTheDraftToSendAgain() {
        openRoom()
        app.waitForText("Say hello. Your taxi man is usually closer than he looks.")
        // With the server stopped, the send fails.
        host.api.stop()
        send("Coming down")
        app.waitForText("Couldn't send that. Check your connection and try again.")
        host.api.start()
        // Send is tapped again without retyping, so the kept draft goes out. The count of 1 shows
        // that the failed try left no copy.
        tapLabel("Send")
        app.waitUntil(20_000) { theRoom.messages.any { it.text == "Coming down" } }
        assertEquals(1, theRoom.messages.size)
    }

    @Test fun aReportEndsTheConversation() {
        openRoom()
        tapLabel("More")
        tap("Report")
        app.onAllNodes(hasSetTextAction()).onLast().performTextInput("He asked for more money")
        tap("Send report")
        app.waitForText("This conversation has ended.")
        assertEquals("255712345678", theRoom.reportedBy?.phone)
    }

    @Test fun locationIsSharedAndNavigatesToTheOtherSide() {
        shadowOf(ctx as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        openRoom { share(room, neema, -6.8, 39.28) }
        app.waitForText("Neema Mushi is sharing their location.")
        tap("Share my location")
        fix(-6.81, 39.28)
        app.waitUntil(20_000) { theRoom.spots.keys.any { it.phone == "255712345678" } }
        // -6.8 and -6.81 differ by 0.01° of latitude at the same longitude, about 1.1 km.
        app.waitForText("Neema Mushi is 1.1 km away")
        tap("Walk there")
        // The navigation URI carries the other side's shared point and walking mode.
        assertEquals("google.navigation:q=-6.8,39.28&mode=w", shadowOf(ctx as Application).nextStartedActivity.data.toString())
        tap("Stop sharing")
        app.waitUntil(20_000) { theRoom.spots.keys.none { it.phone == "255712345678" } }
    }

    @Test fun aShareTheServerRefusesStops() {
        shadowOf(ctx as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        openRoom()
        app.waitForText("Share my location")
        tap("Share my location")
        fix(-6.81, 39.28)
        app.waitUntil(20_000) { theRoom.spots.isNotEmpty() }
        // The conversation ends on the server's side; the next fix it gets (one each five seconds) is refused with 409.
        synchronized(host.api.lock) { theRoom.open = false }
        var walked = 0
        // Each round pushes a fix 0.001° further south, until LiveLocation.room is null because
        // the share has ended.
        app.waitUntil(20_000) { fix(-6.81 - 0.001 * ++walked, 39.28); LiveLocation.room == null }
        // The stored spot is still the first fix, so nothing sent after the room closed was kept.
        assertEquals(-6.81, theRoom.spots.values.single().lat, 0.0)
    }

    @Test fun aTripIsSharedAndTheEmergencyContactAlerted() {
        openRoom()
        tapLabel("More")
        tap("Safety")
        tap("Add an emergency contact")
        app.onNode(hasContentDescription("Name")).performTextInput("Mama Amani")
        app.onNode(hasContentDescription("Phone number")).performTextInput("12345")
        tap("Save")
        // The five-digit number is refused. 0713 000 111 is accepted and appears as +255713000111
        // in the SMS address.
        app.waitForText("Enter a name and a full phone number.")
        app.onNode(hasContentDescription("Phone number")).performTextReplacement("0713 000 111")
        tap("Save")
        tap("Share this trip")
        val link = "${host.api.url}t/$room"
        // The share goes through a chooser whose inner intent carries the trip link text.
        assertEquals("Follow my VelsaRel trip: $link", started(Intent.ACTION_CHOOSER).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        tap("Alert Mama Amani")
        val sms = started(Intent.ACTION_SENDTO)
        assertEquals(listOf("smsto:+255713000111", "I need help on a VelsaRel ride. Follow my trip: $link"), listOf(sms.data.toString(), sms.getStringExtra("sms_body")))
    }

    @Test fun anIncomingCallCanBeDeclined() {
        openRoom { ring(room, neema) }
        app.waitForText("Neema Mushi is calling")
        tap("Decline")
        // Declining clears the caller on the server.
        app.waitUntil(20_000) { theRoom.caller == null }
        // With no call under way the room offers one. (The call screen itself needs LiveKit's native
        // WebRTC library, which can't load under Robolectric.)
        app.waitUntil(20_000) { app.onAllNodes(hasContentDescription("Video call")).fetchSemanticsNodes().isNotEmpty() }
    }
}
