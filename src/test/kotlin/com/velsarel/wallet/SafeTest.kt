/*
 * Checks the ID Safe inside a launched MainActivity against the wallet api. The safe is reached
 * from All services. It is opened either through the phone's own credential confirmation, with a
 * shadow KeyguardManager reporting a screen lock, or through the app PIN. Documents come in by
 * answering the app's picker requests with content URIs registered on the shadow resolver. The
 * checks then read the user's docs and links on the api, the intents the app starts, the cached
 * file it hands out, and the HTTP status a share link returns before and after cancelling.
 */
package com.velsarel.wallet

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.velsarel.wallet.stubs.ShareLink
import com.velsarel.wallet.stubs.links
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import java.time.Instant

/** The ID Safe: unlock, add, view, share and remove documents. */
@RunWith(RobolectricTestRunner::class)
class SafeTest {
    private val host = Host(signedIn = true)
    private val app = createAndroidComposeRule<MainActivity>()
    private val ctx get() = ApplicationProvider.getApplicationContext<Context>()
    /**
     * The route is added after host starts and before the compose rule launches MainActivity, so
     * the bills service answers from the first screen.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(host)
        .around(object : ExternalResource() {
            // The safe's gate also needs the bills service live, which it is with a biller.
            override fun before() = host.api.route("GET", "api/v1/bills") { mapOf("billers" to listOf(mapOf("id" to "luku", "name" to "LUKU"))) }
        })
        .around(app)
    /**
     * Read fresh from the api on each use, so assertions see the server's current docs and links.
     */
    private val me get() = host.api.user(host.phone)!!
    private val keyguard get() = shadowOf(ctx.getSystemService(KeyguardManager::class.java))

    /** Taps the button showing [text] (not the bottom bar's tab of the same name). */
    private fun button(text: String) = app.onNode(hasText(text) and hasClickAction() and !SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))
    /**
     * Scrolling is tried first and its failure is ignored, because a node outside a scrollable
     * container cannot be scrolled to. The click happens either way.
     */
    private fun tap(text: String) = button(text).apply { runCatching { performScrollTo() } }.performClick()
    /**
     * The text field at position i among all editable fields on screen, in the order the forms lay
     * them out.
     */
    private fun field(i: Int) = app.onAllNodes(hasSetTextAction())[i]

    /** Answers the screen the app just started for a result, as the phone would. */
    private fun answer(data: Intent? = null): Intent {
        val activity = shadowOf(app.activity)
        // Replies RESULT_OK to the latest request for a result and returns that request, so
        // callers can check what the app asked for.
        return activity.nextStartedActivityForResult.intent.also { activity.receiveResult(it, Activity.RESULT_OK, data) }
    }

    /** A file the phone's picker hands back. */
    private fun picked(name: String, bytes: ByteArray): Intent {
        val uri = Uri.parse("content://media/picked/$name")
        // A single stream is registered for the URI, which is enough for one read of the file.
        shadowOf(ctx.contentResolver).registerInputStream(uri, ByteArrayInputStream(bytes))
        return Intent().setData(uri)
    }

    /**
     * Only the status code is used: 200 while the link is live, 410 once it is cancelled.
     */
    private fun status(url: String) = (URL(url).openConnection() as HttpURLConnection).responseCode

    private fun openSafe() {
        app.waitForText("All services")
        tap("All services")
        app.waitForText("ID Safe")
        app.onNodeWithContentDescription("ID Safe").performScrollTo().performClick()
        app.waitForText("Your documents are locked")
    }

    /** With a screen lock and no app PIN, the phone's own confirmation opens by itself. */
    private fun unlock() {
        // Waits until the app has started the confirmation request before answering it.
        app.waitUntil(20_000) { shadowOf(app.activity).peekNextStartedActivityForResult() != null }
        assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, answer().action)
        app.waitForText("Add a document")
    }

    @Test fun aPdfIsAddedOpenedAndRemoved() {
        openSafe()
        // No screen lock and no app PIN: nothing can open the safe.
        app.waitForText("Set a PIN in your profile, or a screen lock on your phone, to confirm this.")
        // The shadow keyguard now reports a screen lock, so the phone's own confirmation can open
        // the safe.
        keyguard.setIsDeviceSecure(true)
        tap("Close")
        // Back on All services, above Home's own shortcut.
        app.onAllNodes(hasContentDescription("ID Safe")).onLast().performScrollTo().performClick()
        app.waitForText("Your documents are locked")
        unlock()
        app.waitForText("Your safe is empty. Add your passport or NIDA to start.")
        tap("Add a document")
        tap("Choose a PDF")
        // The bytes begin with the PDF header, and the saved document must hold exactly these
        // bytes.
        val pdf = "%PDF-1.4 passport".toByteArray()
        answer(picked("passport.pdf", pdf))
        app.waitForText("Ready: passport.pdf")
        // The second field is the document number. ab123 is shown back as AB123.
        field(1).performTextInput("ab123")
        tap("Save")
        app.waitForText("No. AB123")
        assertArrayEquals(pdf, me.docs.single().bytes)
        assertEquals("application/pdf", me.docs.single().mime)

        app.onNodeWithContentDescription("Options for Passport").performClick()
        tap("Open")
        app.waitForText("Open PDF")
        tap("Open PDF")
        val view = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("application/pdf", view.type)
        // A content URI under com.velsarel.wallet.files with a read grant, so the viewing app can
        // open the file.
        assertEquals("com.velsarel.wallet.files", view.data!!.authority)
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The file handed out is the cached copy at safe/<doc id>.pdf, holding the saved bytes.
        assertArrayEquals(pdf, File(ctx.cacheDir, "safe/${me.docs.single().id}.pdf").readBytes())
        // With no app on the phone for a PDF, the tap says so instead of crashing.
        shadowOf(app.activity.application).checkActivities(true)
        tap("Open PDF")
        assertEquals("No app on this phone can open PDFs.", ShadowToast.getTextOfLatestToast())

        tap("Close")
        app.onNodeWithContentDescription("Options for Passport").performClick()
        tap("Remove")
        app.waitForText("Remove this document?")
        // The second Remove is the dialog's confirm button.
        tap("Remove")
        app.waitForText("Your safe is empty. Add your passport or NIDA to start.")
        assertTrue(me.docs.isEmpty())
    }

    @Test fun theAppPinOpensTheSafeWhereABigFileIsRefusedAndAPhotoShown() {
        // With an app PIN set, the safe asks for it instead of the phone's screen lock.
        runBlocking { AppPin(ctx).set("135790") }
        openSafe()
        app.waitForText("Confirm it's you")
        "135790".forEach { app.onNode(hasContentDescription("$it") and hasClickAction()).performScrollTo().performClick() }
        app.waitForText("Add a document")
        tap("Add a document")
        tap("Choose a PDF")
        // 5 × 1024 × 1024 + 1 = 5,242,881 bytes, one byte over the 5 MB limit, so nothing may
        // reach the api.
        answer(picked("big.pdf", ByteArray(5 * 1024 * 1024 + 1)))
        tap("Save")
        app.waitForText("That file is too large (5 MB at most).")
        assertTrue(me.docs.isEmpty())

        val jpeg = ByteArrayOutputStream().also { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        tap("Choose a photo")
        answer(picked("photo.jpg", jpeg.toByteArray()))
        // The ready line names the file passport.jpg, not the picked photo.jpg.
        app.waitForText("Ready: passport.jpg")
        field(0).performTextInput("My passport")
        tap("Save")
        app.waitUntil(20_000) { app.onAllNodes(hasContentDescription("Options for My passport")).fetchSemanticsNodes().isNotEmpty() }
        assertEquals("image/jpeg", me.docs.single().mime)
        app.onNodeWithContentDescription("Options for My passport").performClick()
        tap("Open")
        // Opening a photo shows it as an image whose content description is the document's title.
        app.waitUntil(20_000) { app.onAllNodes(hasContentDescription("My passport")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun aShareLinkShowsAsAQrCodeAndStopsWhenCancelled() {
        host.api.addDoc(host.phone, "nida")
        keyguard.setIsDeviceSecure(true)
        openSafe()
        unlock()
        app.waitForText("National ID (NIDA)")
        tap("Share")
        tap("National ID (NIDA)")
        field(0).performTextInput("CRDB Bank")
        tap("Create link")
        app.waitForText("Link for CRDB Bank")
        tap("Send link")
        // The share sheet wraps the send intent in EXTRA_INTENT. Its EXTRA_TEXT is the link's URL.
        val link = shadowOf(app.activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            .getStringExtra(Intent.EXTRA_TEXT)!!
        assertEquals(200, status(link))

        tap("Close")
        // The single GET from status is counted as one open of the link.
        app.waitForText("1 documents · opened 1 times", substring = true)
        tap("Cancel link")
        app.waitForText("Cancelled")
        assertTrue(me.links.single().revoked)
        // After revoking, the same URL answers 410.
        assertEquals(410, status(link))
        assertFalse(app.has("Cancel link"))
    }

    @Test fun anExpiredShareCanNoLongerBeCancelled() {
        val d = host.api.addDoc(host.phone, "passport")
        // A link for the one passport doc that expired 60 seconds ago.
        me.links += ShareLink("shr_1", "t0k3n", "Landlord", listOf(d.id), Instant.now().minusSeconds(60))
        keyguard.setIsDeviceSecure(true)
        openSafe()
        unlock()
        app.waitForText("Landlord")
        app.onNodeWithText("Expired").assertExists()
        // An expired link offers no way to cancel it.
        assertFalse(app.has("Cancel link"))
    }
}
