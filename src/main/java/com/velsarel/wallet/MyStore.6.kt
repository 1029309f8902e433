/*
 * Lets a business account scan a website address, review what the scan found, and apply the ticked
 * changes to the shop, all from one composable screen. ImportScreen holds the screen state in
 * remembered MutableState holders and passes those holders to findStore and applyImport, so the
 * scan and the import can write results, progress, errors and the busy flag back into the screen
 * from their coroutine scope. The body picks one of three views: the result card once an import is
 * done, the review of a scan, and otherwise the address form. Row ticks, typed prices and the
 * stock number are edited locally, and the counts, warnings and button states are derived from
 * them on every recomposition. A scan has to exist before apply can run, because apply takes that
 * scan as its argument.
 */
package com.velsarel.wallet

import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

// "Scan my store": paste a website address, review the new products and price
// changes Solo found, tick the ones to keep and apply them to the shop.
@Composable
internal fun ImportScreen(store: Store, account: BusinessAccount, back: () -> Unit, onImported: () -> Unit) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Each holder is kept as an object and also read through a delegated var; the object is what
    // find and apply receive, so writes they make from coroutines recompose this screen.
    val urlState = remember { mutableStateOf("") }; var url by urlState
    val scanState = remember { mutableStateOf<StoreScan?>(null) }; var scan by scanState
    val addsState = remember { mutableStateOf<List<NewRow>>(emptyList()) }; var adds by addsState
    val upsState = remember { mutableStateOf<List<ScanUpdate>>(emptyList()) }; var ups by upsState
    // live needs no separate holder because only this screen reads or writes it; apply gets the
    // derived goLive value instead.
    var live by remember { mutableStateOf(true) }
    // Starts at "10", so going live with untouched stock uses that number; the input further down
    // keeps only digits and at most five of them.
    val stockState = remember { mutableStateOf("10") }; var stock by stockState
    val busyState = remember { mutableStateOf(false) }; var busy by busyState
    val progressState = remember { mutableStateOf("") }; var progress by progressState
    val errorState = remember { mutableStateOf<String?>(null) }; var error by errorState
    val copiedState = remember { mutableStateOf(false) }; var copied by copiedState
    val copiedTxtState = remember { mutableStateOf(false) }; var copiedTxt by copiedTxtState
    val doneState = remember { mutableStateOf<ImportDone?>(null) }; var done by doneState

    // Both picked lists are rebuilt from the row lists on each recomposition, so any tick, untick
    // or select-all is reflected at once in the counts and the apply call.
    val newPicked = adds.filter { it.pick }
    val upPicked = ups.filter { it.pick }
    // A ticked new item with no TZS price blocks the whole apply, so say so.
    val missing = newPicked.count { !it.priceOk }
    // New products can only go on sale straight away when the scan carries a publish pass.
    val canGoLive = scan?.publishPass != null
    // All three conditions must hold; for example, with a publish pass and the switch on but only
    // price changes ticked, goLive is false and no new product is put on sale.
    val goLive = canGoLive && live && newPicked.isNotEmpty()
    // Stock is only validated when new products would go live, so a bad stock text does not block
    // drafts or price-only updates.
    val stockOk = !goLive || ImportRules.stockOk(stock)
    // Counts both kinds of ticked rows, e.g. 3 new products and 2 price changes give 5, which
    // drives the button label and whether the button shows at all.
    val total = newPicked.size + upPicked.size
    // Scans the address (findStore) and applies the ticked rows (applyImport).
    fun find() = findStore(scope, busyState, errorState, store, account, urlState, scanState, addsState, upsState, copiedState, copiedTxtState)
    // The picked lists go in as values, while stock, busy, error, progress and done go in as
    // holders that applyImport can update as it runs.
    fun apply(s: StoreScan) = applyImport(upPicked, newPicked, total, goLive, scope, stockState, busyState, errorState, onImported, progressState, store, account, doneState, s)
    // Back does nothing while a scan or import is running.
    SheetFrame(
        title = "Scan my store",
        action = (if (busy) "…" else "Back") to remember(back) { { if (!busy) back() } },
        background = K.background,
    ) {
        // The delegated properties are copied into locals because Kotlin cannot smart-cast a
        // delegated property; the null checks in the when below need these locals.
        val finished = done
        val s = scan
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {

            // Order matters: a finished import wins over a loaded scan, so the result card
            // replaces the review even though the scan is still held.
            when {
                // The import finished: say what was saved.
                finished != null -> Column(Modifier.fillMaxWidth().kitCard().padding(18.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // The headline depends on whether the import put products on sale, using the
                    // added and price counts from the done result.
                    T(
                        if (finished.live) Sw.t(
                            "Done. %d new products on sale, %d prices updated.", finished.added, finished.prices)
                        else Sw.t(
                            "Done. %d new products added as drafts, %d prices updated.", finished.added, finished.prices),
                        15,
                        weight = FontWeight.SemiBold,
                    )
                    // The photo note appears only when at least one photo was skipped.
                    if (finished.skipped > 0) T(
                        Sw.t(
                            "%d photos couldn't be copied (only JPEG photos up to 600 KB are). Add them in each product.",
                            finished.skipped),
                        13,
                        color = K.inkFaint,
                    )
                    if (finished.failed.isNotEmpty()) {
                        T("Not saved:", 13, weight = FontWeight.SemiBold, color = K.negative)
                        // A failure without an error message still lists its title, as the title
                        // followed by a colon and nothing after it.
                        for (f in finished.failed) T("${f.title}: ${f.error.orEmpty()}", 13, color = K.negative)
                    }
                    // Drafts stay hidden from buyers until they are published.
                    if (!finished.live && finished.added > 0) T(
                        "Drafts don't show to buyers. Publish each one on business.acme.example when it's ready.",
                        13,
                        color = K.inkFaint,
                    )
                    // This button calls back directly rather than through the busy-guarded Back
                    // action of the frame.
                    PrimaryPill("See my products") { back() }
                }

                s != null -> {
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        // Products already matching are counted in the total but gone products are
                        // not; for example 4 new, 2 changed and 10 matching give 16.
                        val found = s.add.size + s.update.size + s.unchanged
                        // Falls back to the scanned source when the scan has no host.
                        T(
                            Sw.t("Solo found %d products on %s.", found, s.host ?: s.source) +
                                if (s.unchanged > 0) " " + Sw.t("%d products already match.", s.unchanged)
                                else "",
                            14,
                        )
                        // Say which shop is confirmed as the account's own.
                        if (s.verified && s.host != null && !s.ai) T(
                            Sw.t("%s is confirmed as yours.", s.host),
                            13,
                            weight = FontWeight.SemiBold,
                            color = Palette.green,
                        )
                        // Solo read these from the page text, so they are worth a second look.
                        if (s.ai) T(
                            "Your site doesn't publish product details, so Solo read these from the page text. Check each name and price: they arrive as drafts.",
                            13,
                            color = Palette.orange,
                        )
                    }

                    // This checks the scan's own lists, not the editable ups and adds rows, so it
                    // reflects what the scan returned.
                    if (s.add.isEmpty() && s.update.isEmpty())
                        T("Your shop already matches your website.", 15, weight = FontWeight.SemiBold, color = Palette.green)

                    // Existing products whose price changed on the website.
                    if (ups.isNotEmpty()) Column(Modifier.fillMaxWidth().kitCard().padding(horizontal = 12.dp, vertical = 8.dp)) {
                        T(Sw.t("Price changes (%d)", ups.size), 15, weight = FontWeight.SemiBold)
                        // Tapping a row flips only that index by building a new list, and
                        // assigning a new list to the state is what makes Compose redraw; taps are
                        // ignored while busy.
                        ups.forEachIndexed { i, u ->
                            Row(
                                Modifier.fillMaxWidth().heightIn(min = 44.dp)
                                    .press(u.title, Role.Checkbox, !busy, 1f) { ups = ups.mapIndexed { j, r -> if (j == i) r.copy(pick = !r.pick) else r } }
                                    .padding(vertical = 6.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(10.dp),
                            ) {
                                Tick(u.pick)
                                Column(Modifier.weight(1f)) {
                                    T(u.title, 14, maxLines = 3, weight = FontWeight.Medium)
                                    // Shows the old amount and the new amount, each built from a
                                    // price and its offer price by amountLabel.
                                    T("${amountLabel(u.wasPrice, u.wasOffer)} → ${amountLabel(u.price, u.offerPrice)}", 12, color = K.inkFaint)
                                    // The big flag comes with the scan update and only adds a
                                    // warning; it does not untick the row.
                                    if (u.big) T("Big change: check this price", 12, color = Palette.orange, weight = FontWeight.SemiBold)
                                }
                            }
                        }
                    }

                    if (adds.isNotEmpty()) Column(Modifier.fillMaxWidth().kitCard().padding(horizontal = 12.dp, vertical = 8.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        T(Sw.t("New products (%d)", adds.size), 15, weight = FontWeight.SemiBold)
                        // One tap to take all of them or none.
                        val allOn = newPicked.size == adds.size
                        Row(
                            Modifier.fillMaxWidth().heightIn(min = 44.dp)
                                .press(null, Role.Checkbox, !busy, 1f) {
                                    adds = adds.map { it.copy(pick = !allOn) }
                                },
                            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            // The shared tick mirrors allOn, so a partial selection shows as
                            // unticked.
                            Tick(allOn)
                            T(
                                Sw.t("Select all (%d of %d selected)", newPicked.size, adds.size),
                                14,
                                weight = FontWeight.Medium,
                            )
                        }
                        adds.forEachIndexed { i, row ->
                            Row(
                                Modifier.padding(vertical = 4.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(10.dp),
                            ) {
                                // Only this 44 dp box toggles the row, which keeps taps on the
                                // price field from flipping the tick.
                                Box(
                                    Modifier.size(44.dp)
                                        .press(row.item.title, Role.Checkbox, enabled = !busy) { adds = adds.mapIndexed { j, r -> if (j == i) r.copy(pick = !r.pick) else r } },
                                    contentAlignment = Alignment.Center,
                                ) { Tick(row.pick) }
                                // Uses the first product image, or null when the product has none.
                                RemoteImage(
                                    row.item.images.firstOrNull(),
                                    Modifier.size(48.dp).clip(RoundedCornerShape(10.dp)),
                                )
                                Column(Modifier.weight(1f)) {
                                    T(row.item.title, 14, maxLines = 2, weight = FontWeight.Medium)
                                    row.item.collection?.let { T(it, 12, color = K.inkFaint, maxLines = 1) }
                                    // The listed price is shown only when the item has no parsed
                                    // price but carries source text, with a leading "? " removed
                                    // before display.
                                    if (row.item.price == null && row.item.sourcePrice.isNotEmpty())
                                        T(
                                            Sw.t("Listed as %s", row.item.sourcePrice.removePrefix("? ")),
                                            12,
                                            color = Palette.orange,
                                        )
                                }
                                // Typed prices keep only digits and dots, so "12,500 TZS" becomes
                                // "12500"; the orange border marks a ticked row whose price
                                // priceOk rejects, matching the missing count.
                                InputBox(
                                    row.tzs,
                                    { v -> adds = adds.mapIndexed { j, r -> if (j == i) r.copy(tzs = v.filter { c -> c.isDigit() || c == '.' }) else r } },
                                    placeholder = "TZS",
                                    keyboard = KeyboardType.Decimal,
                                    size = 14,
                                    radius = 10.dp,
                                    height = 44.dp,
                                    contentDesc = Sw.t("Price (TZS)"),
                                    modifier = Modifier.width(96.dp).then(if (row.pick && !row.priceOk) Modifier.border(1.dp, Palette.orange, RoundedCornerShape(10.dp)) else Modifier),
                                    background = K.background,
                                )
                            }
                        }

                        // The scan code feeds both proof strings below; without it the proof help
                        // is not shown.
                        val key = s.code
                        // With a publish pass the new products can go on sale right away.
                        if (s.publishPass != null) {
                            Row(Modifier.fillMaxWidth().heightIn(min = 48.dp),
                                verticalAlignment = Alignment.CenterVertically) {
                                T("Put new products on sale now", 14, weight = FontWeight.Medium, modifier = Modifier.weight(1f))
                                // The switch is disabled while busy, and its state lives outside
                                // the scan, so it keeps its setting across a rescan.
                                Switch(live, { live = it }, enabled = !busy,
                                    colors = SwitchDefaults.colors(checkedThumbColor = K.onInk, checkedTrackColor = K.ink))
                            }
                            // Live products need a stock number to be sellable.
                            if (live) {
                                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                                    T("Stock for each new product", 14, modifier = Modifier.weight(1f))
                                    // Non-digits are dropped and the text is cut to five
                                    // characters, so "1a23456" becomes "12345".
                                    InputBox(stock, { stock = it.filter { c -> c.isDigit() }.take(5) }, placeholder = "10",
                                        keyboard = KeyboardType.Number, size = 14, radius = 10.dp, height = 44.dp,
                                        contentDesc = Sw.t("Stock for each new product"), modifier = Modifier.width(96.dp),
                                        background = K.background)
                                }
                            }
                        } else {
                            // Without a publish pass the new products arrive as drafts; show how
                            // to prove the website is the account's own, then scan again.
                            T(
                                "New products will arrive as drafts. Check each one, then put it on sale.",
                                13,
                                color = K.inkFaint,
                            )
                            // The proof help is shown only when the scan has a code and the
                            // products were not read from page text.
                            if (key != null && !s.ai) Column(Modifier.fillMaxWidth().background(K.background, RoundedCornerShape(12.dp)).padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                T("Want new products on sale straight away?",
                                    14, weight = FontWeight.SemiBold)
                                T(
                                    "Activate your business account: once Acme has checked your documents, scanned products can go on sale straight away. Or, if you run your own website, prove it is yours:",
                                    13,
                                )
                                T(
                                    "Show Solo this website is yours: add this line inside the <head> of your home page, then scan again. This stops anyone copying a shop that isn't theirs.",
                                    13,
                                    color = K.inkFaint,
                                )
                                // The same ImportRules.meta(key) call feeds both the shown line
                                // and the copied text, so what is copied matches what is
                                // displayed.
                                T(ImportRules.meta(key), 12)
                                val copyLabel = if (copied) "Copied" else "Copy"
                                OutlinePill(copyLabel) {
                                    // Copying flips the label to Copied; copiedState is also
                                    // handed to find, so a new scan can change it.
                                    val cm = context.getSystemService(android.content.Context.CLIPBOARD_SERVICE) as ClipboardManager
                                    cm.setPrimaryClip(ClipData.newPlainText("acme-verify", ImportRules.meta(key)))
                                    copied = true
                                }
                                T(
                                    Sw.t(
                                        "Or, if you manage %s's DNS, add a TXT record to it with this value, then scan again:",
                                        ImportRules.domain(s.host ?: "")),
                                    13,
                                    color = K.inkFaint,
                                )
                                // The TXT value is built the same way for display and for copying.
                                T(ImportRules.txt(key), 12)
                                val copyTxtLabel = if (copiedTxt) "Copied" else "Copy"
                                OutlinePill(copyTxtLabel) {
                                    val cm = context.getSystemService(android.content.Context.CLIPBOARD_SERVICE) as ClipboardManager
                                    cm.setPrimaryClip(ClipData.newPlainText("acme-verify", ImportRules.txt(key)))
                                    copiedTxt = true
                                }
                                // Refills the address from the scanned host if the field was emptied.
                                val rescanLabel = if (busy) "Solo is scanning your store…" else "Scan again"
                                // The busy check stops a second scan while one is running, and an
                                // emptied address field is refilled from the scanned host before
                                // scanning.
                                OutlinePill(rescanLabel) {
                                    if (!busy) {
                                        if (url.isBlank()) s.host?.let { url = it }
                                        find()
                                    }
                                }
                            }
                        }
                    }

                    // Gone products are listed by name only and nothing here acts on them.
                    if (s.gone.isNotEmpty()) Column(Modifier.fillMaxWidth().kitCard().padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        T(Sw.t("No longer on your website (%d)", s.gone.size), 15, weight = FontWeight.SemiBold)
                        T("Solo never removes anything. Archive the ones you no longer sell.", 13, color = K.inkFaint)
                        s.gone.forEach { T("• $it", 13) }
                    }
                    // Shows the count of ticked new rows without a valid price, which also
                    // disables the apply button.
                    if (missing > 0) T(Sw.t("Enter a TZS price for %d ticked products.", missing), 13, color = Palette.orange)
                    // Shown only when new products would go live and the stock text fails
                    // ImportRules.stockOk.
                    if (!stockOk) T("Stock must be a whole number from 1 to 10,000.", 13, color = Palette.orange)
                    // Needs at least one tick to apply.
                    if (total > 0) {
                        // While busy the label shows the progress text written by applyImport, or
                        // an ellipsis before any progress arrives.
                        val label = when {
                            busy -> progress.ifEmpty { "…" }
                            total == 1 -> "Update my shop (1 change)"
                            else -> Sw.t("Update my shop (%d changes)", total)
                        }
                        // Disabled while busy, while any ticked new row lacks a price, or while
                        // live stock is invalid.
                        PrimaryPill(
                            label,
                            enabled = !busy && missing == 0 && stockOk,
                        ) {
                            apply(s)
                        }
                    }
                }

                else -> {
                    // Reached only before any scan result or import result exists.
                    T("Paste your website link. Solo reads your products, prices and offers, then shows you what will change. Nothing is saved until you confirm.",
                        14, color = K.inkFaint)
                    InputBox(
                        url,
                        { url = it.take(2000) },
                        placeholder = "myshop.com",
                        keyboard = KeyboardType.Uri,
                        contentDesc = Sw.t("Your shop's web address"),
                        size = 16,
                        radius = 12.dp,
                        background = K.surface,
                    )
                    T(
                        "Works with Shopify, WooCommerce, Medusa and most shop websites. For a Facebook or Instagram catalogue file, use business.acme.example.",
                        12,
                        color = K.inkFaint,
                    )
                    val scanLabel = if (busy) "Solo is scanning your store…" else "Scan my store"
                    // The scan starts only with a non-blank address and no work in progress.
                    PrimaryPill(scanLabel, enabled = !busy && url.isNotBlank()) {
                        find()
                    }
                }
            }
            // Errors written by find or apply appear below whichever view is showing.
            error?.let { T(it, 13, color = K.negative) }
        }
    }
}
