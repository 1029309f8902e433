package com.velsarel.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * The kit's text: V29 type at [size] sp. Every string goes through Sw.t, so English literals
 * show in Swahili where the table has them; text that is already translated, or is not a key,
 * shows as given.
 */
@Composable
fun T(
    text: String,
    size: Int = 15,
    weight: FontWeight = FontWeight.Normal,
    color: Color = K.text,
    modifier: Modifier = Modifier,
    maxLines: Int = Int.MAX_VALUE,
    align: TextAlign? = null,
) {
    Text(
        Sw.t(text), modifier, style = V29.text(size, weight, color), textAlign = align,
        maxLines = maxLines, overflow = TextOverflow.Ellipsis,
    )
}

/** Bold display text (amounts, page titles), tightened as it grows. */
@Composable
fun Headline(
    text: String,
    size: Int,
    modifier: Modifier = Modifier,
    color: Color = K.text,
    maxLines: Int = Int.MAX_VALUE,
    align: TextAlign? = null,
) {
    Text(
        Sw.t(text), modifier, style = V29.text(size, FontWeight.Bold, color, letterSpacing = -0.04f * size),
        textAlign = align, maxLines = maxLines, overflow = TextOverflow.Ellipsis,
    )
}

/** Small caption above a group of fields. */
@Composable
fun SectionLabel(text: String, modifier: Modifier = Modifier) {
    T(text, 13, FontWeight.SemiBold, K.secondary, modifier)
}

/** Heading of a block of rows in a sheet. */
@Composable
fun RowHeader(text: String) {
    T(text, 18, FontWeight.SemiBold, modifier = Modifier.padding(top = 4.dp))
}

/** A form's error line. */
@Composable
fun FormError(text: String) {
    T(text, 13, FontWeight.Medium, K.negative)
}

/** The big title at the top of a V29 page. */
@Composable
fun V29Title(text: String, size: Int = 32) {
    Text(Sw.t(text), style = V29.text(size, FontWeight.Bold, V29.ink, letterSpacing = -0.04f * size))
}

/** The lead paragraph under a [V29Title]. */
@Composable
fun V29Lead(text: String) {
    Text(Sw.t(text), style = V29.text(16, color = V29.muted))
}

/** A section heading on a V29 page, with an optional line under it. */
@Composable
fun V29Section(title: String, modifier: Modifier = Modifier, caption: String? = null) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(Sw.t(title), style = V29.text(20, FontWeight.SemiBold, V29.ink, letterSpacing = -0.6f))
        if (caption != null) Text(Sw.t(caption), style = V29.text(14, color = V29.muted))
    }
}

/** A one-pixel divider in the palette's hairline colour. */
@Composable
fun Hairline(modifier: Modifier = Modifier) {
    Box(modifier.fillMaxWidth().height(1.dp).background(K.hairline))
}

/** A label on the left and its value on the right; [accent] sets the value in bold. */
@Composable
fun SummaryRow(label: String, value: String, accent: Boolean = false) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        T(label, 14, color = K.secondary, modifier = Modifier.weight(1f))
        T(
            value, if (accent) 16 else 14, if (accent) FontWeight.Bold else FontWeight.Medium,
            align = TextAlign.End,
        )
    }
}
