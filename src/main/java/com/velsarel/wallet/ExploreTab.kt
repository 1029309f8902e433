/*
 * Renders the explore tab: a search header with category tabs, a directory entry card, a campaign
 * card whose copy follows the chosen category, a short list of market listings for that category,
 * a market promo card and a payment note. The selected index into the kinds table drives both the
 * fetch and the campaign text. A LaunchedEffect keyed on the tab index and a retry counter clears
 * state and calls market again, so a search action, a tab tap and "Try again" all start a reload.
 * The listings card shows one of four states: a failure message, a spinner, an empty hint, or
 * rows. Every tap is sent through the open callback as a Sheet value.
 */
package com.velsarel.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.coroutines.cancellation.CancellationException

/**
 * Tab order matters because tabIndex indexes this list, and index 0 (Services) is shown first. The
 * third and fourth Kind arguments reach market as kind.category and kind.kind, where null means no
 * extra kind filter. Each Triple holds the campaign eyebrow, headline and button label, read as
 * first, second and third.
 */
private val kinds = listOf(
    Kind("Services", Ic.cleaning, "service", null, Triple("Home, sweet home.", "A fresh start.\nZero fuss.", "Find a cleaner")),
    Kind("Stays", Ic.bed, "stay", null, Triple("A change of scenery.", "A room for\nthe night.", "Find a stay")),
    Kind("Tools", Ic.tool, "rental", "tool", Triple("Borrow, don't buy.", "The right tool\nfor a day.", "Find a tool")),
    Kind("Cars", Ic.ride, "rental", "car", Triple("Out of town?", "A car when\nyou need one.", "Find a car")),
)
@Composable
fun ExploreTab(store: Store, open: (Sheet) -> Unit) {
    // Held across recompositions; tapping a tab changes it, which is one of the two keys that
    // restart the fetch below.
    var tabIndex by remember { mutableIntStateOf(0) }
    // Typing alone never refetches, because the effect reads query only when it runs. A tab change
    // also reuses whatever text is in the field.
    var query by remember { mutableStateOf("") }
    // Only a change in this value matters, since it serves as an effect key. The keyboard search
    // action and "Try again" both increment it.
    var retry by remember { mutableIntStateOf(0) }
    // A null value means a fetch is in flight or has not finished, which is distinct from an empty
    // list meaning nothing was returned.
    var listings by remember { mutableStateOf<List<MarketListing>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    val kind = kinds[tabIndex]
    // Reloads when the tab changes or a search / retry bumps the counter
    LaunchedEffect(tabIndex, retry) {
        // Both values are cleared before fetching, so the spinner shows instead of the previous
        // tab's rows, and an old failure message does not hide new results. A key change cancels
        // the running block and starts a new one.
        error = null; listings = null
        // Any thrown exception is turned into the error text, and a success replaces the null with
        // the returned list.
        runCatching { store.api.market(kind.category, kind.kind, query, null) }
            .onSuccess { listings = it }
            .onFailure { if (it is CancellationException) throw it; error = it.message ?: it.toString() }
    }
    Column(Modifier.padding(horizontal = 20.dp).padding(bottom = 32.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Column(Modifier.v29Card().padding(22.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Icon(Ic.location, null, Modifier.size(16.dp), tint = V29.muted)
                Text(Sw.t("Tanzania"), style = V29.text(15, color = V29.muted))
            }
            Text(Sw.t("A little help.\nA lot of possibilities."),
                style = V29.text(30, FontWeight.SemiBold, letterSpacing = -1.5f).copy(lineHeight = 32.sp))
            Row(Modifier.fillMaxWidth().heightIn(min = 54.dp).clip(CircleShape).background(V29.field).padding(horizontal = 18.dp),
                verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Icon(Ic.search, null, Modifier.size(20.dp), tint = V29.muted)
                // The field is a single line whose IME action is Search, so pressing it bumps
                // retry and reloads with the current text.
                BasicTextField(query, { query = it }, modifier = Modifier.weight(1f), singleLine = true, textStyle = V29.text(16),
                    cursorBrush = SolidColor(V29.ink), keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { retry++ }),
                    decorationBox = { inner ->
                        Box {
                            // The placeholder is drawn only while the field is empty. It is placed
                            // before inner() so the editable text sits on top of it in the Box.
                            if (query.isEmpty()) Text(Sw.t("What do you need today?"), style = V29.text(16, color = V29.muted))
                            inner()
                        }
                    })
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                kinds.forEachIndexed { i, k ->
                    val selected = i == tabIndex
                    // Each tab takes an equal share of the row's width and is announced with the
                    // Tab role. Tapping it only sets tabIndex, and the effect does the reload.
                    Column(Modifier.weight(1f).press(Sw.t(k.label), Role.Tab) { tabIndex = i },
                        horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Box(Modifier.fillMaxWidth().height(72.dp).clip(RoundedCornerShape(20.dp))
                            .background(if (selected) V29.lime else V29.tile), contentAlignment = Alignment.Center) {
                            Icon(k.icon, null, Modifier.size(26.dp), tint = if (selected) V29.onLime else V29.ink)
                        }
                        Text(Sw.t(k.label), maxLines = 1,
                            style = V29.text(15, if (selected) FontWeight.SemiBold else FontWeight.Normal, if (selected) V29.ink else V29.muted))
                    }
                }
            }
        }
        DirectoryEntryCard { open(Sheet.Directory) }
        Column(Modifier.v29Card()) {
            Image(painterResource(R.drawable.discover_campaign), null, Modifier.fillMaxWidth().height(230.dp), contentScale = ContentScale.Crop)
            Column(Modifier.padding(22.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The eyebrow is translated first and then uppercased, so the translated text is
                // what gets capitalised.
                Text(Sw.t(kind.campaign.first).uppercase(), style = V29.text(12, FontWeight.Medium, V29.muted, 0.8f))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(Sw.t(kind.campaign.second), Modifier.weight(1f),
                        style = V29.text(26, FontWeight.SemiBold, letterSpacing = -1.2f).copy(lineHeight = 28.sp))
                    Row(Modifier.clip(CircleShape).background(V29.field).press(Sw.t(kind.campaign.third)) {
                        // If a list has loaded, this books its first listing. While loading, after
                        // a failure or when the list is empty, it opens the Discover sheet
                        // instead. For example, on the Cars tab with three cars loaded, the first
                        // car's booking sheet opens.
                        val first = listings?.firstOrNull()
                        if (first != null) open(Sheet.BookListing(first)) else open(Sheet.Discover)
                    }.padding(horizontal = 14.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // A fixed 80dp width caps the button label, so the weighted headline
                        // beside it keeps the remaining space.
                        Text(Sw.t(kind.campaign.third), Modifier.width(80.dp), style = V29.text(14, FontWeight.Medium))
                        Icon(Ic.chevronRight, null, Modifier.size(16.dp), tint = V29.ink)
                    }
                }
            }
        }
        Column(Modifier.v29Card().padding(horizontal = 22.dp, vertical = 18.dp)) {
            Row(Modifier.padding(bottom = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                // The tab label is translated, then inserted into the translated "%s near you"
                // pattern.
                Text(Sw.t("%s near you", Sw.t(kind.label)), Modifier.weight(1f), style = V29.text(18, FontWeight.SemiBold, letterSpacing = -0.72f))
                Text(Sw.t("See all"), Modifier.heightIn(min = 44.dp).press(Sw.t("See all")) { open(Sheet.Discover) }.padding(vertical = 12.dp),
                    style = V29.text(14, FontWeight.Medium, V29.muted))
            }
            // A local copy lets the when branches smart-cast the delegated state, so
            // items.isEmpty() and take() compile on a non-null list.
            val items = listings
            // Branch order decides precedence: error beats loading, loading beats empty, and only
            // a non-empty list reaches the rows.
            when {
                error != null -> Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // This branch is reached only when error is non-null, so the non-null
                    // assertion holds at this read.
                    T(error!!, 14, color = K.negative)
                    // Retrying reruns the fetch for the current tab with whatever query is in the
                    // field.
                    OutlinePill("Try again") { retry++ }
                }
                items == null -> Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = V29.ink)
                }
                items.isEmpty() -> Text(Sw.t("Nothing listed here yet. Own a business? List what you offer from Business in your profile."),
                    Modifier.padding(vertical = 12.dp), style = V29.text(15, color = V29.muted))
                else -> items.take(5).forEachIndexed { i, listing ->
                    if (i > 0) Hairline()
                    // At most the first five results become rows, with a hairline before every row
                    // except the first. For example, eight results produce five rows and four
                    // dividers. Tapping a row opens its booking sheet.
                    Row(Modifier.fillMaxWidth().press(listing.title, scale = 0.99f) { open(Sheet.BookListing(listing)) }.padding(vertical = 16.dp),
                        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                        // Listings without photos get a tile showing the current category's icon
                        // instead of a thumbnail.
                        if (listing.photos.isNotEmpty()) {
                            ListingThumb(listing, 64)
                        } else {
                            Box(Modifier.size(64.dp).clip(RoundedCornerShape(18.dp)).background(V29.tile), contentAlignment = Alignment.Center) {
                                Icon(kind.icon, null, Modifier.size(26.dp), tint = V29.ink)
                            }
                        }
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                            Text(listing.title, maxLines = 2, style = V29.text(16, FontWeight.Medium))
                            // The town is shown when it is non-empty. Otherwise the business name
                            // is used, and if that is null the line is blank.
                            Text(listing.town.ifEmpty { listing.businessName ?: "" }, maxLines = 1, style = V29.text(14, color = V29.muted))
                            // The price is formatted by the listing's money helper, then followed
                            // by " / " and the translated unit in a smaller, muted span.
                            Text(buildAnnotatedString {
                                append(listing.money(listing.price))
                                withStyle(SpanStyle(color = V29.muted, fontSize = 13.sp, fontWeight = FontWeight.Normal)) {
                                    append(" / " + Sw.t(listing.unit))
                                }
                            }, style = V29.text(18, FontWeight.SemiBold, letterSpacing = -0.5f))
                        }
                        Icon(Ic.chevronRight, null, Modifier.size(20.dp), tint = V29.ink)
                    }
                }
            }
        }
        Row(Modifier.v29Card().press(Sw.t("Market"), scale = 0.98f) {
            // When store.gates.shop is false, the card opens a Soon sheet using the SHOP service's
            // title and subtitle instead of the shop.
            open(if (store.gates.shop) Sheet.Shop() else Sheet.Soon(Service.SHOP.title, Service.SHOP.subtitle))
        }.padding(22.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            Box(Modifier.size(72.dp).clip(RoundedCornerShape(20.dp)).background(V29.tile), contentAlignment = Alignment.Center) {
                Icon(Ic.store, null, Modifier.size(30.dp), tint = V29.ink)
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(Sw.t("Made local.\nLoved a little more."),
                    style = V29.text(22, FontWeight.SemiBold, letterSpacing = -1.0f).copy(lineHeight = 25.sp))
                Text(Sw.t("Find your next favourite in Market"), style = V29.text(15, color = V29.muted))
            }
            Icon(Ic.chevronRight, null, Modifier.size(20.dp), tint = V29.ink)
        }
        Row(Modifier.padding(horizontal = 4.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Icon(Ic.shield, null, Modifier.size(20.dp), tint = V29.muted)
            // The trust note is always shown at the bottom and does not depend on the selected
            // tab.
            Text(Sw.t("Book from your wallet. Payment held until it's done."),
                style = V29.text(15, color = V29.muted).copy(lineHeight = 22.sp))
        }
    }
}
