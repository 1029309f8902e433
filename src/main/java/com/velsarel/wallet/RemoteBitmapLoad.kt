package com.velsarel.wallet

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.net.URL

/** Decoded images by URL. */
internal val imageCache = java.util.concurrent.ConcurrentHashMap<String, ImageBitmap>()

// Decoded images are cached by URL; any failure yields null.
internal suspend fun loadRemoteBitmap(url: String): ImageBitmap? = try {
    // decodeStream yields null for undecodable data, so only decoded bitmaps reach the cache.
    URL(url).openStream().use { BitmapFactory.decodeStream(it) }?.asImageBitmap()?.also {
        imageCache[url] = it
    }
} catch (e: Throwable) {
    // Network, URL and decode errors all collapse to null.
    null
}
