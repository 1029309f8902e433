package com.velsarel.wallet

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import coil.compose.AsyncImage

/** A payment card as its brand mark needs it (CardBrandIcon, SaveTab.kt): the [brand] the issuer names, and its [network]. */
data class Card(val brand: String, val network: CardNet)

enum class CardNet { VISA, MASTERCARD, AMEX, UNIONPAY }

/** A card network's mark, the SVG [file] among the app's assets under brands/, [width] by [height]. */
@Composable
fun BrandIcon(file: String, width: Dp, height: Dp) =
    AsyncImage(model = "file:///android_asset/brands/$file", contentDescription = null, modifier = Modifier.size(width, height))
