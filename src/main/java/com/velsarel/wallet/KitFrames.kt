package com.velsarel.wallet

import android.annotation.SuppressLint
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Contacts
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** A white (dark: surface) card with rounded corners, for the kit's sheets. */
fun Modifier.kitCard(radius: Dp = 20.dp): Modifier = composed {
    clip(RoundedCornerShape(radius)).background(K.surface)
}

/** The V29 card: [V29.card] with the larger V29 corners. */
fun Modifier.v29Card(radius: Dp = 24.dp): Modifier = composed {
    clip(RoundedCornerShape(radius)).background(V29.card)
}

/**
 * A sheet's page: a top bar with [title] between a text action on the left ([action]) and one on
 * the right ([trailing]), with any [actions] before the right one, and [content] below. With
 * [scroll] the content scrolls as one column; without it, the content fills the rest of the page
 * and scrolls itself. Actions are (label, onClick) pairs.
 */
@Composable
fun SheetFrame(
    title: String,
    action: Pair<String, () -> Unit>? = null,
    trailing: Pair<String, () -> Unit>? = null,
    scroll: Boolean = true,
    background: Color = K.background,
    actions: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(Modifier.fillMaxSize().background(background)) {
        Box(Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(horizontal = 8.dp)) {
            if (title.isNotEmpty()) {
                T(
                    title, 17, FontWeight.SemiBold, maxLines = 1, align = TextAlign.Center,
                    modifier = Modifier.align(Alignment.Center).padding(horizontal = 88.dp).semantics { heading() },
                )
            }
            action?.let { (label, onClick) -> Box(Modifier.align(Alignment.CenterStart)) { BarButton(label, onClick) } }
            Row(Modifier.align(Alignment.CenterEnd), verticalAlignment = Alignment.CenterVertically) {
                actions?.invoke()
                trailing?.let { (label, onClick) -> BarButton(label, onClick) }
            }
        }
        Column(
            Modifier.fillMaxWidth().weight(1f).then(if (scroll) Modifier.verticalScroll(rememberScrollState()) else Modifier),
            content = content,
        )
    }
}

/** A coloured note across the page: [icon], then [text] in [color] on [background]. */
@Composable
fun Banner(text: String, color: Color, background: Color, icon: @Composable () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(background).padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        icon()
        T(text, 14, FontWeight.Medium, color, Modifier.weight(1f))
    }
}

/**
 * What a list shows while it has nothing in it. [art] names a drawable drawn above the title;
 * without such a drawable only the words show.
 */
@SuppressLint("DiscouragedApi")
@Composable
fun EmptyState(art: String, title: String, body: String) {
    val context = LocalContext.current
    val picture = context.resources.getIdentifier(art, "drawable", context.packageName)
    Column(
        Modifier.fillMaxWidth().padding(vertical = 24.dp, horizontal = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        if (picture != 0) Image(painterResource(picture), null, Modifier.size(120.dp))
        T(title, 17, FontWeight.SemiBold, align = TextAlign.Center)
        T(body, 14, color = K.secondary, align = TextAlign.Center)
    }
}

/** A load that failed: the reason, and a way to try again. */
@Composable
fun ErrorPanel(message: String?, onRetry: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().kitCard().padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        T(message ?: "Something went wrong. Try again.", 14, color = K.negative, align = TextAlign.Center)
        OutlinePill("Try again", onClick = onRetry)
    }
}

/** Icons the stroked set in Ic lacks, taken from the Material outlined set. */
val Ic.box: ImageVector get() = Icons.Outlined.Inventory2
val Ic.contact: ImageVector get() = Icons.Outlined.Contacts
