/*
 * Compose screens for Solo's results and its Gmail link. Web rows open their link through
 * openInApp, and email rows expand one at a time. The listing sheet looks up a market listing by
 * id and hands it to BookListingSheet once found. The Gmail section switches between connect and
 * disconnect controls. Each composable keeps its own state in remembered mutableStateOf values.
 * Network work runs in LaunchedEffect or a remembered coroutine scope, so it is tied to that
 * composable's lifetime.
 */
package com.velsarel.wallet

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MailOutline
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch

/** Open a safe link in a Custom Tab. Fall back to a plain view intent. */
fun openInApp(ctx: Context, url: String) {
    // When Solo.safeUrl returns null the function returns and nothing opens; otherwise the string
    // it returns, not the raw url, is what gets launched.
    val safe = Solo.safeUrl(url) ?: return
    try {
        CustomTabsIntent.Builder().setShowTitle(true).build()
            .launchUrl(ctx, Uri.parse(safe))
    } catch (_: Throwable) {
        // Reached only if the Custom Tab launch throws; a failure here is swallowed too, so a link
        // with no handler leaves the tap doing nothing instead of crashing.
        try { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(safe))) } catch (_: Throwable) {}
    }
}

// MARK: The find cards

@Composable
fun SoloWebList(card: Modifier, items: List<SoloWebItem>) {
    val ctx = LocalContext.current
    Column(card.padding(horizontal = 16.dp, vertical = 4.dp)) {
        for ((i, r) in items.withIndex()) {
            // Dividers go only between rows, so the first row has none, and an empty list leaves
            // just the padded column.
            if (i > 0) Hairline()
            // The whole row is the tap target and opens r.url through openInApp, with a 60dp
            // minimum height.
            Row(
                Modifier.fillMaxWidth().heightIn(min = 60.dp).press(r.title, scale = 0.99f, onClick = { openInApp(ctx, r.url) })
                    .padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(Modifier.size(40.dp).clip(RoundedCornerShape(14.dp)).background(V29.tile), contentAlignment = Alignment.Center) {
                    Icon(Ic.globe, null, Modifier.size(20.dp), tint = V29.ink)
                }
                // weight(1f) gives the text column the leftover width, so the trailing arrow stays
                // at the right edge and long titles ellipsize instead of pushing it out.
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(r.title, style = V29.text(15, FontWeight.SemiBold), maxLines = 2, overflow = TextOverflow.Ellipsis)
                    Text(r.host, style = V29.text(13, color = V29.muted), maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                Icon(Ic.arrowUpRight, null, Modifier.size(16.dp), tint = V29.ink)
            }
        }
    }
}

@Composable
fun SoloEmailList(card: Modifier, items: List<SoloEmail>) {
    // Id of the expanded email; tapping it again collapses it.
    val open = remember { mutableStateOf<String?>(null) }
    Column(card.padding(horizontal = 16.dp, vertical = 4.dp)) {
        for ((i, m) in items.withIndex()) {
            if (i > 0) Hairline()
            // Matching is by id, so only one row is expanded at a time. If the open email leaves
            // the list, the stale id matches nothing and every row shows collapsed.
            val expanded = open.value == m.id
            Column(
                Modifier.fillMaxWidth().heightIn(min = 60.dp).press(
                    m.subject,
                    scale = 0.99f,
                    onClick = { open.value = if (expanded) null else m.id }
                ).padding(vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(m.from, style = V29.text(13, FontWeight.SemiBold, V29.muted), maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                    Text(shortDate(m.date), style = V29.text(12, color = V29.muted), maxLines = 1)
                }
                // Expanding raises the subject from 1 to 4 lines and the snippet below from 1 to
                // 12.
                Text(m.subject, style = V29.text(15, FontWeight.SemiBold), maxLines = if (expanded) 4 else 1, overflow = TextOverflow.Ellipsis)
                // With a null snippet no third line is drawn, so the row holds only sender, date
                // and subject.
                m.snippet?.let {
                    Text(it, style = V29.text(14, color = V29.muted), maxLines = if (expanded) 12 else 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }
}

// MARK: Listing

/** One listing looked up by id; shows a fallback while loading or when it can't be found. */
@Composable
fun SoloListingSheet(store: Store, id: String, title: String, open: (Sheet) -> Unit, close: () -> Unit) {
    // Both values start empty, so the first compositions show the loading text until the effect
    // finishes.
    val listing = remember { mutableStateOf<MarketListing?>(null) }
    val missing = remember { mutableStateOf(false) }
    // Keyed on id only. A new id reruns the lookup, but a changed title alone does not.
    LaunchedEffect(id) {
        // The market is searched by title and the entry with the matching id is kept. runCatching
        // turns any thrown error into null, so a failed call and a miss both end in the missing
        // state.
        listing.value = runCatching { store.api.market(null, null, title, null) }.getOrNull()?.firstOrNull { it.id == id }
        missing.value = listing.value == null
    }
    // Once the listing is found, this returns early and BookListingSheet replaces the fallback
    // frame entirely.
    listing.value?.let { l -> BookListingSheet(store, l, open, close); return }
    SheetFrame(title, "Back" to close) {
        Column(Modifier.padding(20.dp)) {
            if (missing.value) {
                Column(Modifier.v29Card().padding(22.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    Text(Sw.t("This listing isn't available any more."), style = V29.text(17, FontWeight.SemiBold))
                    // Closes this sheet first, then asks for the Discover sheet.
                    OutlinePill(Sw.t("Browse Discover"), onClick = { close(); open(Sheet.Discover) })
                }
            } else {
                Text(Sw.t("Loading…"), style = V29.text(15, color = V29.muted))
            }
        }
    }
}

@Composable
fun SoloGmailSection(store: Store, g: SoloGmail) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf<String?>(null) }
    val confirm = remember { mutableStateOf(false) }
    // Runs a job on every resume and cancels it on pause or dispose.
    LifecycleResumeEffect(store) {
        // The settings load runs on each resume and is cancelled on pause or dispose. The effect
        // is keyed on store, so a different store restarts it.
        val job = scope.launch { loadSoloSettings(store) }
        onPauseOrDispose { job.cancel() }
    }
    Column(Modifier.v29Card().padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Icon(Icons.Outlined.MailOutline, null, Modifier.size(20.dp), tint = V29.ink)
            Text(Sw.t("Gmail"), style = V29.text(16, FontWeight.SemiBold))
        }
        if (g.connected) {
            Text(
                Sw.t("Connected as %s", g.email ?: Sw.t("your Google account")),
                style = V29.text(15)
            )
            Text(
                Sw.t("Solo can read your email to find receipts and bills. It can't send, reply or delete."),
                style = V29.text(13, color = V29.muted)
            )
            // While busy, a tap does nothing. Otherwise it only raises the confirmation dialog,
            // and the disconnect waits for that dialog's confirm.
            OutlinePill(if (busy.value) Sw.t("Disconnecting…") else Sw.t("Disconnect"), onClick = {
                if (!busy.value) confirm.value = true
            })
        } else {
            Text(
                Sw.t("Let Solo read your email to find receipts and bills. It can't send, reply or delete."),
                style = V29.text(14, color = V29.muted)
            )
            // The connect and disconnect helpers receive busy and err themselves. The labels, this
            // enabled flag and FormError here only read them, so a second connect can't start
            // while busy is set.
            AccentButton(
                if (busy.value) Sw.t("Opening Google…") else Sw.t("Connect Gmail"),
                enabled = !busy.value,
                onClick = { scope.launch { connectSoloGmail(store, busy, err, ctx) } }
            )
        }
        err.value?.let { FormError(it) }
    }
    if (confirm.value) {
        // Confirm clears the flag before launching the disconnect, so the dialog closes at once.
        // Dismiss and an outside tap only clear the flag.
        AlertDialog(
            onDismissRequest = { confirm.value = false },
            confirmButton = {
                TextButton(onClick = { confirm.value = false; scope.launch { disconnectSoloGmail(store, busy, err) } }) { ConfirmLabel() }
            },
            dismissButton = { TextButton(onClick = { confirm.value = false }) { CancelLabel() } },
            title = { DialogTitle() },
            text = { DialogText() },
            containerColor = K.surface
        )
    }
}
