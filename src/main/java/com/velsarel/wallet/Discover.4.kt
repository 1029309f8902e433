/*
 * Draws one market listing as a tappable card: a 72-size thumbnail beside a text column with an
 * optional kind label, the title, a location line and a price row. The price row can add a trust
 * badge and a featured badge, both drawn by the private Badge pill.
 */
package com.velsarel.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun ListingRow(listing: MarketListing, onClick: () -> Unit) {
    Row(
        Modifier.v29Card(24.dp).press(onClick = onClick, scale = 0.98f, label = listing.title).padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The text column takes weight 1f, so it fills the remaining width while the thumbnail
        // keeps its fixed size.
        ListingThumb(listing, 72)
        Column(verticalArrangement = Arrangement.spacedBy(3.dp), modifier = Modifier.weight(1f)) {
            // The kind line is drawn only when Market.kindName returns non-null for this category
            // and kind.
            val kindLabel = Market.kindName(listing.category, listing.kind)
            if (kindLabel != null) T(kindLabel, size = 12, weight = FontWeight.SemiBold, color = K.inkFaint)
            T(listing.title, size = 15, weight = FontWeight.SemiBold, maxLines = 2)
            // listOfNotNull drops missing parts, so a null business with town "Ashford" gives just
            // "Ashford"; if both are null, an empty line is still drawn.
            val where = listOfNotNull(listing.businessName, listing.town).joinToString(" · ")
            T(where, size = 12, color = K.inkFaint, maxLines = 1)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                T(listing.priceLine, size = 13, weight = FontWeight.SemiBold)
                // Trust word, from the strongest signal we hold: a licence outranks the verified flag.
                val trust = when {
                    listing.licenseNumber != null -> Sw.t("Licence checked")
                    listing.verified -> Sw.t("Verified")
                    else -> null
                }
                if (trust != null) Badge(trust, Palette.green)
                // Featured is independent of trust, so a listing can show both badges, with trust
                // first.
                if (listing.boosted) Badge(Sw.t("Featured"), Palette.orange)
            }
        }
    }
}

/** Compact pill for a listing's standing; green is drawn in the lime accent. */
@Composable
private fun Badge(text: String, color: Color) {
    // The text colour stays fixed whatever fill is passed. Clipping before background rounds the
    // fill, and padding after background keeps the padded area filled.
    T(
        text, size = 12, weight = FontWeight.SemiBold,
        color = Color(0xFF151714),
        modifier = Modifier
            .clip(CircleShape)
            .background(if (color == Palette.green) V29.lime else color)
            .padding(horizontal = 8.dp, vertical = 3.dp),
    )
}
