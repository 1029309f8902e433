/*
 * Fills one pager page with the product's photo at index i; an out-of-range index passes null to
 * marketPhoto.
 */
package com.velsarel.wallet

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

private class ShopProductViewPhotoPage(private val pr: ShopModel.Product) {
    @Composable
    operator fun invoke(scope: PagerScope, i: Int) {
        RemoteImage(marketPhoto(pr.photos.getOrNull(i)), Modifier.fillMaxSize())
    }
}
