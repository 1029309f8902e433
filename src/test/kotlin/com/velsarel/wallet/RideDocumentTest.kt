/*
 * Checks that a driver's licence photo travels from the camera result to the ride server. The test
 * serves a real JPEG through the shadow content resolver and answers the app's request for a
 * result with that URI. It then types an expiry date, uploads, and reads the document's status
 * from the ride server.
 */
package com.velsarel.wallet

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.performTextInput
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** A driver sends a document photo. A class of its own: the picker's activity stays behind it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RideDocumentTest : RideTests() {
    @Test fun aDriverSendsADocumentPhoto() {
        val photo = Uri.parse("content://ride.test/photo.jpg")
        // A 64 by 48 bitmap compressed at quality 90 gives real JPEG bytes the app can decode.
        val jpeg = ByteArrayOutputStream().also { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        // A supplier gives a fresh stream on every open, so the photo can be read more than once.
        shadowOf(ctx.contentResolver).registerInputStreamSupplier(photo) { ByteArrayInputStream(jpeg) }
        val main = openRide("Drive")
        click("Driver profile & documents")
        click("Driving licence")
        click("Take a photo")
        app.waitForIdle()
        // Takes the request the app made after "Take a photo", so it can be answered with the
        // photo as the result's data.
        val asked = shadowOf(main).nextStartedActivityForResult
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(photo))
        app.waitForText("Photo added · change")
        app.onNode(hasContentDescription("Expires on")).performTextInput("2030-06-30")
        click("Upload")
        app.waitForText("In review", substring = true)
        assertEquals("pending", rides.user(host.phone)!!.docs.first { it.type == "license" }.status)
    }
}
