/*
 * Renders one pharmacy listing as a Compose card and turns its phone and location fields into
 * system intents for dialing and map search. The badge label and colors depend only on openNow,
 * the hours line prefers open24h over any schedule, and the action row shows the Call button only
 * when a phone number exists.
 */
package com.velsarel.wallet

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Card for one pharmacy listing: open/closed badge, address, today's hours,
 * and Call / Directions actions.
 */
@Composable
internal fun PharmacyRow(listing: MarketListing) {
    // The context is read here during composition because the click lambdas below run outside
    // composition, where LocalContext cannot be read.
    val c = LocalContext.current
    Column(Modifier.fillMaxWidth().kitCard().padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.Top) {
            T(listing.title, 15, FontWeight.SemiBold, modifier = Modifier.weight(1f))
            T(
                if (listing.openNow) "Open now" else "Closed", 12, FontWeight.Bold,
                if (listing.openNow) Color.Black else K.text,
                Modifier.clip(CircleShape)
                    .background(if (listing.openNow) Palette.green else K.background)
                    .padding(horizontal = 8.dp, vertical = 4.dp)
            )
        }
        // listOfNotNull drops a missing address or town, so a lone value gets no stray comma, and
        // if both are null the line is empty.
        T(
            listOfNotNull(listing.address, listing.town).joinToString(", "), 13,
            color = K.inkMuted
        )
        // Listings without hours fall back to the standard schedule.
        T(
            if (listing.open24h) Sw.t("Open 24 hours")
            else PharmacyRules.today(listing.hours ?: ListingHours.standard), 13, FontWeight.Medium
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Without a phone, Directions is the only weighted child and fills the whole row.
            listing.phone?.let { phone ->
                PrimaryPill("Call", modifier = Modifier.weight(1f)) {
                    // Whitespace is stripped, so "555 123 4567" dials tel:5551234567, and
                    // runCatching swallows a failed launch, such as a device with no dialer.
                    runCatching { c.startActivity(
                        Intent(Intent.ACTION_DIAL, Uri.parse("tel:${phone.filterNot { it.isWhitespace() }}"))
                    ) }
                }
            }
            OutlinePill("Directions", modifier = Modifier.weight(1f)) {
                // Uri.encode escapes the spaces and commas so the query survives inside the geo
                // URI, where 0,0 with q asks the map app to search by text.
                val q = Uri.encode(listOfNotNull(listing.title, listing.address, listing.town).joinToString(", "))
                runCatching { c.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=$q"))) }
            }
        }
    }
}
