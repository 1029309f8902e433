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
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant

/** S8 the ID Safe: unlock, add, view, share and remove documents (issue 19). */
@RunWith(RobolectricTestRunner::class)
class SafeTest {
    private val host = Host(signedIn = true)
    private val app = createAndroidComposeRule<MainActivity>()
    private val ctx get() = ApplicationProvider.getApplicationContext<Context>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(host)
        .around(object : ExternalResource() {
            // The safe's gate also needs the bills service live, which it is with a biller.
            override fun before() = host.api.route("GET", "api/v1/bills") { mapOf("billers" to listOf(mapOf("id" to "luku", "name" to "LUKU"))) }
        })
        .around(app)
    private val me get() = host.api.user(host.phone)!!
    private val keyguard get() = shadowOf(ctx.getSystemService(KeyguardManager::class.java))

    /** Taps the button showing [text] (not the bottom bar's tab of the same name). */
    private fun button(text: String) = app.onNode(hasText(text) and hasClickAction() and !SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))
    private fun tap(text: String) = button(text).apply { runCatching { performScrollTo() } }.performClick()
    private fun field(i: Int) = app.onAllNodes(hasSetTextAction())[i]

    /** Answers the screen the app just started for a result, as the phone would. */
    private fun answer(data: Intent? = null): Intent {
        val activity = shadowOf(app.activity)
        return activity.nextStartedActivityForResult.intent.also { activity.receiveResult(it, Activity.RESULT_OK, data) }
    }

    /** A file the phone's picker hands back. */
    private fun picked(name: String, bytes: ByteArray): Intent {
        val uri = Uri.parse("content://media/picked/$name")
        shadowOf(ctx.contentResolver).registerInputStream(uri, ByteArrayInputStream(bytes))
        return Intent().setData(uri)
    }

    private fun status(url: String) = (URL(url).openConnection() as HttpURLConnection).responseCode

    private fun openSafe() {
        app.waitForText("All services")
        tap("All services")
        app.waitForText("ID Safe")
        app.onNodeWithContentDescription("ID Safe").performScrollTo().performClick()
        app.waitForText("Your Documents")
    }

    private fun unlock() {
        tap("🔓 Unlock your Documents")
        assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, answer().action)
        app.waitForText("Add a document")
    }

    @Test fun aPdfIsAddedOpenedAndRemoved() {
        openSafe()
        // No screen lock: the safe stays shut until the phone has one.
        app.waitForText("I've set one up, check again")
        keyguard.setIsDeviceSecure(true)
        tap("I've set one up, check again")
        unlock()
        app.onNodeWithText("Nothing in your ID Safe yet").assertExists()
        tap("Add a document")
        tap("Choose a PDF")
        val pdf = "%PDF-1.4 passport".toByteArray()
        answer(picked("passport.pdf", pdf))
        app.waitForText("Ready: passport.pdf")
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
        assertEquals("com.velsarel.wallet.files", view.data!!.authority)
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertArrayEquals(pdf, File(ctx.cacheDir, "safe/${me.docs.single().id}.pdf").readBytes())

        tap("Close")
        app.onNodeWithContentDescription("Options for Passport").performClick()
        tap("Remove")
        app.waitForText("Remove this document?")
        tap("Remove")
        app.waitForText("Nothing in your ID Safe yet")
        assertTrue(me.docs.isEmpty())
    }

    @Test fun aFileOver5MbIsRefusedAndAPhotoIsShown() {
        keyguard.setIsDeviceSecure(true)
        openSafe()
        unlock()
        tap("Add a document")
        tap("Choose a PDF")
        answer(picked("big.pdf", ByteArray(5 * 1024 * 1024 + 1)))
        tap("Save")
        app.waitForText("That file is too large (5 MB at most).")
        assertTrue(me.docs.isEmpty())

        val jpeg = ByteArrayOutputStream().also { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        tap("Choose a photo")
        answer(picked("photo.jpg", jpeg.toByteArray()))
        app.waitForText("Ready: passport.jpg")
        field(0).performTextInput("My passport")
        tap("Save")
        app.waitUntil(10_000) { app.onAllNodes(hasContentDescription("Options for My passport")).fetchSemanticsNodes().isNotEmpty() }
        assertEquals("image/jpeg", me.docs.single().mime)
        app.onNodeWithContentDescription("Options for My passport").performClick()
        tap("Open")
        app.waitUntil(10_000) { app.onAllNodes(hasContentDescription("My passport")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun aShareLinkShowsAsAQrCodeAndStopsWhenCancelled() {
        host.api.addDoc(host.phone, "nida")
        keyguard.setIsDeviceSecure(true)
        openSafe()
        unlock()
        tap("Share a document with someone")
        tap("National ID (NIDA)")
        field(0).performTextInput("CRDB Bank")
        tap("Create link")
        app.waitForText("Link for CRDB Bank")
        tap("Send link")
        val link = shadowOf(app.activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            .getStringExtra(Intent.EXTRA_TEXT)!!
        assertEquals(200, status(link))

        tap("Close")
        app.waitForText("Your shares")
        tap("Cancel")
        app.waitUntil(10_000) { me.links.single().revoked }
        assertEquals(410, status(link))
    }

    @Test fun anExpiredShareCanNoLongerBeCancelled() {
        val d = host.api.addDoc(host.phone, "passport")
        me.links += ShareLink("shr_1", "t0k3n", "Landlord", listOf(d.id), Instant.now().minusSeconds(60))
        keyguard.setIsDeviceSecure(true)
        openSafe()
        unlock()
        app.waitForText("Landlord")
        assertFalse(app.has("Cancel"))
    }
}
