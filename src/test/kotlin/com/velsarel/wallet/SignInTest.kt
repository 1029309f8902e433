/*
 * Launches MainActivity by hand after each test's setup, against the host's stub API. The tests
 * cover signing in with a texted code, unlocking with the app PIN, and a stored token the server
 * refuses. The compose rule is empty so the setup runs before any activity exists; tests then find
 * screens by their text and fill text fields by position.
 */
package com.velsarel.wallet

import android.content.Context
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Sign-in, the app lock, and a 401 that signs out. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private val host = Host()
    private val app = createEmptyComposeRule()
    private val ctx get() = ApplicationProvider.getApplicationContext<Context>()

    /**
     * host is outer so its stub API is up before the compose rule and any launch.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(host).around(app)

    /** Sets the phone up, then starts the wallet on it. */
    private fun start(setup: () -> Unit = {}) {
        // Runs before launch, so the activity reads the saved session and PIN when it starts.
        setup()
        ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * Picks text fields by position on the current screen; [i] fails if fewer than i + 1 exist.
     */
    private fun field(i: Int) = app.onAllNodes(hasSetTextAction())[i]

    @Test fun signInWithTheTextedCode() {
        start()
        field(0).performTextInput("0712 345 678")
        app.onNodeWithText("Send code").performClick()
        app.waitForText("Enter the code")
        // A wrong code shows the server's error and signs no one in.
        val code = host.api.lastCode("0712345678")!!
        // Picks a code that differs from the real one, whichever it is.
        field(0).performTextInput(if (code == "000000") "111111" else "000000")
        app.onNodeWithText("Sign in").performClick()
        app.waitForText("That code isn't right", substring = true)
        field(0).performTextReplacement(code)
        app.onNodeWithText("Sign in").performClick()
        // A new number is asked for a name first.
        app.waitForText("What's your name?")
        field(0).performTextInput("Amani")
        field(1).performTextInput("Juma")
        app.onNodeWithText("Open my account").performScrollTo().performClick()
        app.waitForText("Activity")
        // The number typed in local form is stored as +255712345678.
        assertEquals("+255712345678", Session(ctx).getPhone())
    }

    private fun key(d: Char) = app.onNode(hasContentDescription(d.toString()) and hasClickAction()).performClick()

    @Test fun theAppPinUnlocksAndAWrongOneIsRefused() {
        start {
            // A valid token and a PIN make the app open on the lock screen rather than sign-in.
            Session(ctx).save(host.api.tokenFor(host.phone, "Amani Juma"), "Amani Juma", host.phone)
            runBlocking { AppPin(ctx).set("482915") }
        }
        app.waitForText("Enter your PayNest PIN", substring = true)
        "111111".forEach(::key)
        app.waitForText("Not recognised.")
        "482915".forEach(::key)
        app.waitUntil(20_000) { !app.has("Enter your PayNest PIN", substring = true) }
        app.onAllNodesWithText("Activity")[0].assertExists()
    }

    @Test fun aRefusedTokenReturnsToSignIn() {
        // The stub rejects this token, and the app clears it and returns to sign-in.
        start { Session(ctx).save("a-token-the-server-no-longer-knows", "Amani Juma", host.phone) }
        app.waitForText("Sign in to PayNest")
        assertNull(Session(ctx).getToken())
    }
}
