package com.velsarel.wallet

import android.content.Context
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** S1 sign-in, S2 the app lock, and a 401 that signs out (issue 4). */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private val host = Host()
    private val app = createAndroidComposeRule<MainActivity>()
    private val ctx get() = ApplicationProvider.getApplicationContext<Context>()

    /** What a test sets up on the phone before the app starts. */
    private var before: () -> Unit = {}
    @get:Rule val rules: RuleChain = RuleChain.outerRule(host)
        .around(object : ExternalResource() { override fun before() { this@SignInTest.before() } })
        .around(app)

    private fun field(i: Int) = app.onAllNodes(hasSetTextAction())[i]

    @Test fun aRefusedTokenReturnsToSignIn() {
        before = { Session(ctx).save("a-token-the-server-no-longer-knows", "Amani Juma", host.phone) }
        app.waitForText("Sign in to PayNest")
        assertNull(Session(ctx).getToken())
    }
}
