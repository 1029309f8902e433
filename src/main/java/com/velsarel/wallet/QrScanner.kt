/*
 * Puts a camera preview inside Compose and turns its frames into QR text. A TextureView surface
 * listener owns the Camera. It opens the camera and starts the preview when the surface appears,
 * and clears the callback, stops and releases it when the surface is destroyed. Decoding runs on a
 * single-thread executor, which is handed to QrScannerExecutorDisposer when the effect leaves
 * composition. An AtomicBoolean gate keeps at most one frame in flight, so frames that arrive
 * during a decode are dropped, not queued.
 */
package com.velsarel.wallet

import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.os.Handler
import android.os.Looper
import android.view.TextureView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The back camera's preview; each frame is read for a QR code off the main thread (zxing), one at
 * a time, and the text of a code read is handed to [onScan] on the main thread. The caller asks for
 * the CAMERA permission first.
 */
@Suppress("DEPRECATION")
@Composable
fun QrScanner(modifier: Modifier, onScan: (String) -> Unit) {
    // The preview callback outlives recompositions, so it reads the latest onScan through this
    // state instead of the lambda captured at setup.
    val scan by rememberUpdatedState(onScan)
    // One executor is kept per composition, and its single thread runs decodes one after another.
    val executor = remember { Executors.newSingleThreadExecutor() }
    DisposableEffect(executor) { QrScannerExecutorDisposer(executor) }
    AndroidView({ ctx ->
        TextureView(ctx).apply {
            surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                var camera: Camera? = null
                val reading = AtomicBoolean(false)
                val main = Handler(Looper.getMainLooper())
                override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) {
                    // Camera.open() with no id opens the first back-facing camera. If it throws
                    // (camera busy, no permission), camera stays null and no preview starts.
                    camera = runCatching { Camera.open() }.getOrNull()?.apply {
                        setDisplayOrientation(90)
                        setPreviewTexture(st)
                        // The size is read once, and every frame's bytes are treated as a width ×
                        // height luminance plane. That plane is the Y plane at the start of the
                        // default NV21 preview format.
                        val size = parameters.previewSize
                        setPreviewCallback { data, _ ->
                            if (!reading.compareAndSet(false, true)) return@setPreviewCallback
                            // If the executor rejects the task, runCatching swallows the
                            // exception.
                            runCatching {
                                executor.execute {
                                    val src = PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false)
                                    // A frame without a readable code makes decode throw. That
                                    // becomes null, and nothing is posted.
                                    runCatching { QRCodeReader().decode(BinaryBitmap(HybridBinarizer(src))).text }
                                        .getOrNull()?.let { text -> main.post { scan(text) } }
                                    // The gate is reopened after every attempt, found or not, so
                                    // the next frame can be read.
                                    reading.set(false)
                                }
                            }
                        }
                        startPreview()
                    }
                }
                override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
                    // The callback is cleared first so no frame is delivered to a camera that is
                    // stopping or released.
                    camera?.apply { setPreviewCallback(null); stopPreview(); release() }
                    camera = null
                    // Returning true lets the TextureView release the SurfaceTexture itself.
                    return true
                }
                override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) {}
                override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}
            }
        }
    }, modifier)
}
