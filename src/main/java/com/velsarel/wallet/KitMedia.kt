package com.velsarel.wallet

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

/**
 * [text] as a QR code, [size] dp square, black modules with no quiet zone: callers put it on a
 * padded white box, which is the quiet zone.
 */
@Composable
fun QrImage(text: String, size: Int = 240, description: String? = null) {
    // Encoded once per text, one pixel per module, then scaled up without smoothing so the
    // modules stay sharp. Text that can't be encoded (empty, or too long for a QR code) leaves
    // the square empty.
    val qr = remember(text) {
        runCatching {
            val m = QRCodeWriter().encode(
                text, BarcodeFormat.QR_CODE, 0, 0,
                mapOf(
                    EncodeHintType.MARGIN to 0,
                    EncodeHintType.CHARACTER_SET to "UTF-8",
                    EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
                ),
            )
            val b = Bitmap.createBitmap(m.width, m.height, Bitmap.Config.ARGB_8888)
            for (y in 0 until m.height) for (x in 0 until m.width) {
                b.setPixel(x, y, if (m[x, y]) android.graphics.Color.BLACK else android.graphics.Color.WHITE)
            }
            b.asImageBitmap()
        }.getOrNull()
    }
    if (qr == null) Box(Modifier.size(size.dp))
    else Image(qr, description, Modifier.size(size.dp), filterQuality = FilterQuality.None)
}

/** The image at [url], cropped to fill [modifier]; a plain field colour while loading or without a URL. */
@Composable
fun RemoteImage(url: String?, modifier: Modifier) {
    if (url == null) {
        Box(modifier.background(V29.field))
    } else {
        AsyncImage(
            model = url,
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = modifier.background(V29.field),
        )
    }
}

/** A round tile of [size] dp with up to two initials of [name] ("Mama Neema" shows "MN"). */
@Composable
fun Avatar(name: String, size: Int) {
    val initials = name.split(Regex("[^\\p{L}]+"))
        .filter { it.isNotEmpty() }
        .take(2)
        .joinToString("") { it.take(1) }
        .uppercase()
    Box(Modifier.size(size.dp).clip(CircleShape).background(V29.tile), contentAlignment = Alignment.Center) {
        Text(initials, style = V29.text(size * 0.36f, FontWeight.SemiBold))
    }
}
