package com.velsarel.wallet

import android.app.Application
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.velsarel.wallet.stubs.RideServerStub
import java.net.URI
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.robolectric.Robolectric

/** The carpool stand-in on the port BuildConfig.RIDE_API names, beside [host]'s wallet stand-in; chain it inside [host]. */
class Carpool(private val host: Host) : ExternalResource() {
    lateinit var stub: RideServerStub
    override fun before() { stub = RideServerStub(host.api, URI(BuildConfig.RIDE_API).port).start() }
    override fun after() = stub.stop()
}

/** What the ride test classes share: both stand-ins, the wallet opened on its Ride tab, and taps that wait. */
abstract class RideTests {
    protected val host = Host(signedIn = true)
    private val carpool = Carpool(host)
    protected val app = createEmptyComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(host).around(carpool).around(app)
    protected val rides get() = carpool.stub
    protected val ctx get() = ApplicationProvider.getApplicationContext<Application>()

    protected fun click(text: String, substring: Boolean = false) = app.tapWhenStill(hasText(text, substring) and hasClickAction())

    /** Opens a drop-down showing [choice] and picks [item] from its menu. */
    protected fun pick(choice: String, item: String) {
        val node = hasText(item) and hasClickAction()
        val before = app.onAllNodes(node).fetchSemanticsNodes().size
        click(choice)
        app.waitUntil(20_000) { app.onAllNodes(node).fetchSemanticsNodes().size > before }
        app.onAllNodes(node).onLast().performClick()
    }

    /** The wallet opened on its Ride tab; returns the activity. */
    protected fun openRide(tab: String? = null): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        click("Ride")
        tab?.let { click(it) }
        return main
    }
}
