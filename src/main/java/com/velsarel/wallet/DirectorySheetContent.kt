/*
 * Builds the top card of a directory sheet: a city picker, a headline, a search field and a
 * scrolling row of category chips. All state lives in MutableState holders that the caller passes
 * in, so every read and write here goes straight to the caller's state. The public function wraps
 * those holders in a DirectorySheetContent and calls RouteNode inside the caller's LazyItemScope.
 * Typing changes only text. The query is set when the keyboard's search action fires, and cat
 * holds the selected category id, or null for all.
 */
package com.velsarel.wallet

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Holds only references to the caller's state holders and keeps no state of its own.
 */
private class DirectorySheetContent(
    private val cities: MutableState<List<DirCity>>,
    private val menu: MutableState<Boolean>,
    private val city: MutableState<DirCity?>,
    private val context: Context,
    private val text: MutableState<String>,
    private val query: MutableState<String>,
    private val cat: MutableState<String?>,
) {
    @Composable
    fun LazyItemScope.RouteNode() {
        Column(Modifier.v29Card().padding(22.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Box {
                // This row is the city menu's tap target. It opens the menu by setting menu to
                // true, and pressing is enabled only while the cities list is non-empty.
                Row(Modifier.heightIn(min = 44.dp)
                    .press(Sw.t("Choose a city"), enabled = !cities.value.isNullOrEmpty()) { menu.value = true },
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Icon(Ic.location, null, Modifier.size(16.dp), tint = V29.muted)
                    // While no city is chosen, city stays null and the label falls back to a fixed
                    // name.
                    Text(city.value?.name ?: "Dar es Salaam", style = V29.text(15, FontWeight.Medium))
                    Icon(Ic.chevronDown, null, Modifier.size(16.dp), tint = V29.muted)
                }
                // Whether the menu is open follows menu, and dismissing it sets menu back to
                // false. The items get the same city and menu holders that the row uses.
                DropdownMenu(
                    expanded = menu.value,
                    onDismissRequest = { menu.value = false },
                    shape = RoundedCornerShape(20.dp),
                    containerColor = V29.card
                ) {
                    CityMenuItem(cities.value, context, city, menu)
                }
            }

            // The headline breaks over two lines, and the 32sp line height keeps the 30-size text
            // tightly spaced.
            Text(Sw.t("Find what's\naround you."), style = V29.text(30, FontWeight.SemiBold, letterSpacing = -1.5f)
                .copy(lineHeight = 32.sp))

            // Clipping comes before background so that the field's fill takes the circle shape.
            Row(Modifier.fillMaxWidth().heightIn(min = 54.dp)
                .clip(CircleShape).background(V29.field).padding(horizontal = 18.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Icon(Ic.search, null, Modifier.size(20.dp), tint = V29.muted)
                // Input is capped at 80 characters; the search runs on the IME action
                BasicTextField(text.value, { text.value = it.take(80) },
                    Modifier.weight(1f),
                    textStyle = V29.text(16),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { query.value = text.value.trim() }),
                    singleLine = true,
                    cursorBrush = SolidColor(V29.ink),
                    decorationBox = searchFieldDecoration(text))
            }

            // The chip row scrolls sideways, so any number of categories fits on one line.
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The "All" chip shows as selected when cat is null, and tapping it clears the
                // filter.
                CategoryChip(Sw.t("All"), Ic.grid, cat.value == null) { cat.value = null }
                // A chip shows as selected when cat equals its id. For example, with cat set to
                // "a", tapping chip "a" gives null and tapping chip "b" gives "b".
                Directory.categories.forEach { category ->
                    CategoryChip(Sw.t(category.plural), category.icon(), cat.value == category.id) {
                        // Tapping the selected category clears the filter
                        cat.value = if (cat.value == category.id) null else category.id
                    }
                }
            }
        }
    }
}

@Composable
internal fun LazyItemScope.directorySheetContent(
    cities: MutableState<List<DirCity>>,
    menu: MutableState<Boolean>,
    city: MutableState<DirCity?>,
    context: Context,
    text: MutableState<String>,
    query: MutableState<String>,
    cat: MutableState<String?>,
) {
    // A new wrapper is built on each call. Inside run, both the wrapper and the outer
    // LazyItemScope are receivers, which is what lets the member extension RouteNode be called.
    DirectorySheetContent(
        cities = cities,
        menu = menu,
        city = city,
        context = context,
        text = text,
        query = query,
        cat = cat
    ).run { RouteNode() }
}
