/*
 * Fills a produceState value with a remote image decoded on the IO dispatcher, keeping any image
 * already set.
 */
package com.velsarel.wallet

import androidx.compose.runtime.ProduceStateScope
import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ProduceStateScope<ImageBitmap?>.loadRemoteImage(url: String?) {
    if (url == null) return
    if (this.value != null) return
    // Stays null when loadRemoteBitmap fails, since it returns null on any error.
    this.value = withContext(Dispatchers.IO) { loadRemoteBitmap(url) }
}
