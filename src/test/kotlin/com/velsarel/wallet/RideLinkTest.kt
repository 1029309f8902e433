package com.velsarel.wallet

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.performTextInput
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * A number that already has a Ride account links it with the code from Ride. On a phone 320dp wide:
 * on wider screens Android measures a wrap-content dialog at 320dp and again at full width on every layout, so under
 * Robolectric a text field in a dialog lays its text out anew each time and never idles.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h2000dp")
class RideLinkTest : RideTests() {
    @Test fun linkAnExistingRideAccount() {
        val code = rides.rideAccount(host.phone, "Amani Juma")
        openRide()
        click("Link my Ride account")
        app.waitUntil(20_000) { app.onAllNodes(hasContentDescription("Link code")).fetchSemanticsNodes().isNotEmpty() }
        app.onNode(hasContentDescription("Link code")).performTextInput(code)
        click("Link")
        app.waitUntil(20_000) { rides.user(host.phone)!!.walletId != null }
        app.waitUntil(20_000) { !app.has("Link my Ride account") }
    }
}
