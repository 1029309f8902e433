/*
 * Builds the content for each photo pager page: the page index picks an entry from listing.photos,
 * so the page count must not exceed the number of photos.
 */
package com.velsarel.wallet

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

private fun bookListingPhoto(listing: MarketListing): @Composable PagerScope.(Int) -> Unit = { page ->
    RemoteImage(marketPhoto(listing.photos[page]), Modifier.fillMaxSize())
}
