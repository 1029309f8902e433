/*
 * MchezoSheet picks one of four screens from local state: a group chat, the new-group form, one
 * group's detail page, or the landing list of the user's groups. The groups load once when the
 * sheet first composes; loaded and edited groups are kept in one list that the detail and form
 * screens update through a shared replace helper. Each screen is chosen by an early return,
 * checked in this order: chat, then form, then detail, with the list as the fallback. Clearing a
 * screen's state variable shows the next one down.
 */
package com.velsarel.wallet

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Lead paragraph under the landing title; the newline splits it into two sentences on screen.
 */
private const val MchezoInviteBody =
    "Save from different places.\nTake the next step together."

/** Your Mchezos. From here: plan one, chat in one, open one. */
@Composable
fun MchezoSheet(store: Store, creating: Boolean, openId: String?, close: () -> Unit) {
    // Null means the load has not finished, so the list can tell "loading" apart from an empty
    // result.
    var list by remember { mutableStateOf<List<Circle>?>(null) }
    // Starts true when the caller opens the sheet in create mode, so the form shows first.
    var showNew by remember { mutableStateOf(creating) }
    // Id of the group whose detail page shows, seeded from openId so a caller can deep-link to one
    // group.
    var current by remember { mutableStateOf(openId) }
    // Entering a chat replaces the sheet rather than stacking on it.
    var chatting by remember { mutableStateOf<Circle?>(null) }
    // Only shown while the list is still null; nothing here retries the load.
    var loadError by remember { mutableStateOf<String?>(null) }

    // A Unit key runs the load once per entry into composition. If the exception has no message,
    // the translated default text is used.
    LaunchedEffect(Unit) {
        runCatching { store.api.circles() }
            .onSuccess { list = it }
            .onFailure { loadError = it.message ?: Sw.t("Couldn't load your groups.") }
    }

    // Puts the circle first and drops any older copy with the same id.
    fun replace(circle: Circle) {
        // Example: with the list [A, B], replacing with B' gives [B', A]. If the load has not
        // finished, the list becomes just [circle], and a later successful load overwrites it.
        list = listOf(circle) + (list ?: emptyList()).filterNot { it.id == circle.id }
    }

    // Checked first, so an open chat wins even when showNew or current is also set. Closing the
    // chat falls back to whichever screen that state still selects.
    chatting?.let { circle ->
        GroupChatSheet(store, circle) { chatting = null }
        // Returning from the composable skips the rest of the sheet for this composition.
        return
    }

    if (showNew) {
        // Cancel closes the whole sheet only when it was opened in create mode with no group
        // selected; otherwise it returns to the list. Success adds the new group at the top and
        // opens its detail page.
        NewCircleSheet(
            store,
            { showNew = false; if (creating && current == null) close() },
            {
                replace(it)
                showNew = false
                // Step straight into the new group's detail page.
                current = it.id
            },
        )
        return
    }

    // The id resolves only once the list has loaded and contains it. An openId missing from the
    // list, or a pending or failed load, falls through to the landing list.
    val detail = current?.let { id -> list?.firstOrNull { it.id == id } }
    if (detail != null) {
        // Back closes the whole sheet when the caller opened it on one group, and otherwise
        // returns to the list. Detail edits go through replace, so the list stays current.
        CircleDetailSheet(
            store, detail,
            ::replace,
            { chatting = it },
            { if (openId != null) close() else current = null },
        )
        return
    }

    SheetFrame("Save together", "Back" to close) {
        Column(
            Modifier.padding(horizontal = 20.dp).padding(top = 8.dp, bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            V29Title("Your people.\nOne shared pot.")
            V29Lead(MchezoInviteBody)
            Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(Sw.t("Your groups"), Modifier.weight(1f),
                    style = V29.text(18, FontWeight.SemiBold, letterSpacing = -0.72f))
                Text(
                    Sw.t("Plan a group"),
                    Modifier.heightIn(min = 44.dp)
                        .press(Sw.t("Plan a group")) { showNew = true }.padding(vertical = 12.dp),
                    style = V29.text(14, FontWeight.Medium, V29.muted),
                )
            }
            when {
                // The error text replaces the loading text only while no list has arrived.
                list == null && loadError != null -> FormError(loadError!!)
                list == null -> T("Loading…", 14, color = V29.muted)
                list!!.isEmpty() -> Text(
                    Sw.t("No groups yet. Plan one with the people you trust: everyone pays the same " +
                        "each round, and each round one person takes the whole pot."),
                    Modifier.fillMaxWidth().v29Card().padding(22.dp),
                    style = V29.text(15, color = V29.muted).copy(lineHeight = 22.sp),
                )
                else -> list!!.forEach { c ->
                    GroupCard(c) { current = c.id }
                }
            }
            Column(
                Modifier.v29Card().padding(22.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    Sw.t("Different places.\nShared possibilities."),
                    style = V29.text(24, FontWeight.SemiBold, letterSpacing = -1f).copy(lineHeight = 28.sp),
                )
                Text(
                    Sw.t("The people behind the plans."),
                    style = V29.text(15, color = V29.muted),
                )
                // The four city tiles are chunked in pairs, giving two rows of two. Each tile has
                // weight 1f and shares its row width equally, so an odd count would leave one tile
                // alone filling the last row.
                listOf(
                    R.drawable.mchezo_dar to "Dar es Salaam",
                    R.drawable.mchezo_london to "London",
                    R.drawable.mchezo_toronto to "Toronto",
                    R.drawable.mchezo_dubai to "Dubai",
                ).chunked(2).forEach { row ->
                    Row(
                        Modifier.padding(top = 10.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        row.forEach { (image, city) ->
                            Column(
                                Modifier.weight(1f),
                                verticalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                // A null content description marks the photo as decorative. Crop
                                // fills the fixed 160dp height without distortion.
                                Image(
                                    painterResource(image),
                                    null,
                                    Modifier.fillMaxWidth().height(160.dp).clip(RoundedCornerShape(18.dp)),
                                    contentScale = ContentScale.Crop,
                                )
                                Text(city, style = V29.text(14, color = V29.muted))
                            }
                        }
                    }
                }
            }
            Row(
                Modifier.v29Card().padding(22.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // A 40dp circular tile centres the 20dp shield icon beside the commitment text.
                Box(
                    Modifier.size(40.dp).clip(CircleShape).background(V29.tile),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Ic.shield, null, Modifier.size(20.dp), tint = V29.ink)
                }
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(
                        Sw.t("Same commitment.\nA turn for everyone."),
                        style = V29.text(18, FontWeight.SemiBold, letterSpacing = -0.6f),
                    )
                    Text(
                        Sw.t("A deposit supports the group. The pot pays only when everyone has contributed. Start with people you trust."),
                        style = V29.text(15, color = V29.muted).copy(lineHeight = 22.sp),
                    )
                }
            }
        }
    }
}
