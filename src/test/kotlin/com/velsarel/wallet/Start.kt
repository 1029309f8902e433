/*
 * Launches MainActivity under Robolectric with native graphics on a 360x760 dp xhdpi screen and
 * the Host rule around it. It lets the main looper run for about a second, draws the window into a
 * bitmap, and writes it as a PNG to the shot property's path or target/start.png.
 */
package com.velsarel.wallet

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * Starts the app: MainActivity under Robolectric with the stand-ins running, and writes a PNG of what shows.
 * mvn -B test -Dtest=Start [-Dshot=start.png]
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class Start {
    @get:Rule val host = Host()

    @Test fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Twenty rounds of idling with a 50 ms sleep give about a second for work posted from
        // other threads to reach the main looper.
        repeat(20) { ShadowLooper.idleMainLooper(); Thread.sleep(50) }
        val root = activity.window.decorView.rootView
        // At xhdpi (2x) the 360x760 dp screen gives a 720x1520 pixel bitmap.
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        val out = File(System.getProperty("shot") ?: "target/start.png")
        // PNG is lossless, so the quality value of 100 has no effect.
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("START ${root.width}x${root.height} -> ${out.absolutePath}")
    }
}
