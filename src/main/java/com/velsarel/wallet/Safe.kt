/*
 * Builds the ID Safe sheet in Compose: it stays locked until a screen-lock check sets unlocked,
 * then loads documents and shares from store.api.safe() and fetches again whenever the reload
 * counter is bumped. A string in screen, together with the viewing document, decides whether the
 * list, the add sheet, the share sheet or a single-document viewer is drawn. Each child hands
 * control back through a callback that returns to the list. The add sheet turns pictures into
 * scaled JPEGs or keeps a picked PDF and uploads it with addSafeDoc. The share sheet turns picked
 * ids, a recipient and a lifetime into a link shown as a QR code, and the viewer downloads one
 * document and draws it or passes a PDF to another app.
 */
package com.velsarel.wallet

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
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
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.TextButton
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.LocalDate

// ── The ID Safe ────────────────────────────────────────────────────────────

@Composable
fun IdSafeSheet(store: Store, close: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Held in remember, so unlocking lasts only while this sheet stays in composition; opening it
    // again starts locked.
    val unlocked = remember { mutableStateOf(false) }
    val docs = remember { mutableStateOf(emptyList<SafeDoc>()) }
    val shares = remember { mutableStateOf(emptyList<SafeShare>()) }
    val loaded = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Takes "list", "add" or "share"; any other value falls through to the list.
    val screen = remember { mutableStateOf("list") }
    val viewing = remember { mutableStateOf<SafeDoc?>(null) }
    val removing = remember { mutableStateOf<SafeDoc?>(null) }
    // Used only as a LaunchedEffect key, so each increment restarts the fetch below.
    val reload = remember { mutableIntStateOf(0) }

    // Nothing is fetched until the safe has been unlocked; bumping reload fetches again.
    LaunchedEffect(unlocked.value, reload.intValue) {
        if (!unlocked.value) return@LaunchedEffect
        try {
            // Both lists are replaced from the same response.
            val (found, granted) = store.api.safe()
            docs.value = found
            shares.value = granted
            error.value = null
        } catch (e: Exception) {
            // A failure whose message is null sets error to null, the same value a successful
            // fetch leaves.
            error.value = e.message
        }
        // loaded is set even when the fetch fails, so the error shows in place of the spinner. It is
        // never reset to false, so later reloads keep the current list on screen instead of
        // showing the spinner again.
        loaded.value = true
    }

    // The add and share sheets take over the whole sheet and return early, so neither the list
    // frame nor the removal dialog is composed meanwhile; add is checked before share, and both
    // before the viewer.
    if (screen.value == "add") {
        // Cancel in the add sheet calls the same callback, so leaving without saving also
        // refetches.
        SafeAddSheet(store) { screen.value = "list"; reload.intValue++ }
        return
    }
    if (screen.value == "share") {
        // Only documents already fetched can be picked; returning bumps reload so a new share is
        // fetched.
        SafeShareSheet(store, docs.value) { screen.value = "list"; reload.intValue++ }
        return
    }
    val current = viewing.value
    if (current != null) {
        SafeDocViewer(store, current) { viewing.value = null }
        return
    }

    SheetFrame("ID Safe", null, "Close" to close) {
        // The state holders are passed as MutableState objects, so anything the content writes to
        // screen, viewing, removing or reload recomposes this function and picks the branches
        // above.
        IdSafeSheetContent(unlocked, screen, docs, error, loaded, viewing, removing, shares, scope, store, reload)
    }

    // removing doubles as the dialog's visibility; pending keeps the document so the delete
    // coroutine still has it after removing is cleared.
    val pending = removing.value
    if (pending != null) {
        AlertDialog(
            onDismissRequest = { removing.value = null },
            confirmButton = {
                TextButton(onClick = {
                    removing.value = null
                    scope.launch {
                        // removing is cleared before the launch, so the dialog closes at once
                        // while the delete runs.
                        try {
                            store.api.removeSafeDoc(pending.id)
                            // The list is refetched only after the delete succeeds; on failure the
                            // old list stays.
                            reload.intValue++
                        } catch (e: Exception) {
                            // A failed delete sets error, shown above the list; a successful
                            // fetch clears it.
                            error.value = e.message
                        }
                    }
                }) { T("Remove", weight = FontWeight.Bold, color = K.negative) }
            },
            dismissButton = { TextButton(onClick = { removing.value = null }) { T("Cancel", color = K.text) } },
            title = { T("Remove this document?", color = K.text) },
            text = { T("This can't be undone.", size = 14, color = K.secondary) },
            containerColor = K.surface,
        )
    }
}

/**
 * Draws one stored document as a card with its kind icon, name, number and expiry, plus a menu
 * whose Open and Remove items call onView and onDelete.
 */
@Composable
internal fun DocRow(doc: SafeDoc, onView: () -> Unit, onDelete: () -> Unit) {
    // Turns the stored kind string into an entry that supplies the icon, fill and fallback title.
    val kind = SafeKind.of(doc.kind)
    val menu = remember { mutableStateOf(false) }
    // Flag documents that expire within the next 90 days.
    val soon = doc.expiresOn != null && runCatching {
        // Any date before today plus 90 days counts, so already expired documents are flagged too;
        // a date exactly 90 days away is not before that bound, and text that does not parse falls
        // back to false.
        LocalDate.parse(doc.expiresOn).isBefore(LocalDate.now().plusDays(90))
    }.getOrDefault(false)
    Row(
        Modifier.fillMaxWidth().kitCard().padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        StickerIcon(kind.icon, kind.fill, -4f, 44)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            T(doc.label ?: kind.title, size = 16, weight = FontWeight.SemiBold)
            doc.number?.let { T(Sw.t("No. %s", it), size = 13, color = K.secondary) }
            doc.expiresOn?.let {
                T(Sw.t("Expires %s", it), size = 13, color = if (soon) K.negative else K.secondary)
            }
        }
        Box {
            // A 44 dp touch target whose press text includes the document's label or, failing
            // that, its kind title.
            Box(Modifier.size(44.dp).press(Sw.t("Options for %s", doc.label ?: Sw.t(kind.title))) { menu.value = true }, contentAlignment = Alignment.Center) {
                Icon(Icons.Filled.MoreVert, null, tint = K.text)
            }
            DropdownMenu(expanded = menu.value, onDismissRequest = { menu.value = false }, containerColor = K.surface) {
                // Each item closes the menu before calling back, so it is not left open behind the
                // viewer or dialog.
                DropdownMenuItem(text = { T("Open", color = K.text) }, onClick = { menu.value = false; onView() })
                DropdownMenuItem(text = { T("Remove", color = K.negative) }, onClick = { menu.value = false; onDelete() })
            }
        }
    }
}


// ── Adding a document ──────────────────────────────────────────────────────

@Composable
fun SafeAddSheet(store: Store, kinds: List<SafeKind> = SafeKind.entries, done: () -> Unit) {
    // Holds the form and one chosen file until Save uploads them; done is called on Cancel and
    // after a successful upload.
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts on PASSPORT when the given kinds include it, otherwise on the first kind; an empty
    // list makes first() throw.
    val kind = remember { mutableStateOf(kinds.firstOrNull { it == SafeKind.PASSPORT } ?: kinds.first()) }
    val label = remember { mutableStateOf("") }
    val number = remember { mutableStateOf("") }
    val hasExpiry = remember { mutableStateOf(false) }
    // Default text is today plus five years in ISO form; it is only sent when hasExpiry is on.
    val expiry = remember { mutableStateOf(LocalDate.now().plusYears(5).toString()) }
    // Only one file is kept; each new pick replaces the previous one.
    val file = remember { mutableStateOf<Triple<ByteArray, String, String>?>(null) } // bytes, name, mime
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val kindMenu = remember { mutableStateOf(false) }

    /** Scales a picture down to at most 2400 px on its longer edge and keeps it as a JPEG. */
    fun use(bmp: Bitmap) {
        val maxEdge = 2400f
        // Example: 4000×3000 gives 2400/4000 = 0.6 and becomes 2400×1800; 1200×800 gives min(1, 2)
        // = 1 and keeps its size, so pictures are never enlarged.
        val scale = minOf(1f, maxEdge / maxOf(bmp.width, bmp.height))
        val scaled = Bitmap.createScaledBitmap(
            bmp,
            (bmp.width * scale).toInt(),
            (bmp.height * scale).toInt(),
            true,
        )
        val out = ByteArrayOutputStream()
        // Every picture, whatever its source format, is re-encoded as JPEG at quality 80.
        scaled.compress(Bitmap.CompressFormat.JPEG, 80, out)
        // The name uses the kind chosen at the moment of picking; changing the kind later does not
        // rename the file.
        file.value = Triple(out.toByteArray(), "${kind.value.id}.jpg", "image/jpeg")
    }

    // The result is null when the picker is dismissed, and the earlier file stays.
    val photo = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // A stream that cannot be opened or read ends the pick silently; the whole file is read
        // into memory before any size check.
        val bytes = runCatching { ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull() ?: return@rememberLauncherForActivityResult
        // Bytes that BitmapFactory cannot decode give null and are dropped without a message.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.let { use(it) }
    }

    // TakePicturePreview returns only a small preview bitmap, which then goes through the same
    // scaling and JPEG step.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bmp ->
        if (bmp != null) use(bmp)
    }
    // If the permission is refused, nothing further happens.
    val askCamera = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) camera.launch(null)
    }

    // Asks for the camera permission first when it has not been granted yet.
    fun takePhoto() {
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) camera.launch(null)
        else askCamera.launch(Manifest.permission.CAMERA)
    }

    val pdf = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        val bytes = runCatching { ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull() ?: return@rememberLauncherForActivityResult
        // Falls back to the kind's id when the picked file has no .pdf name.
        val name = uri.lastPathSegment?.substringAfterLast('/')?.takeIf { it.endsWith(".pdf", true) } ?: "${kind.value.id}.pdf"
        // PDF bytes are kept as read, with no scaling, so only the size check at save time limits
        // them.
        file.value = Triple(bytes, name, "application/pdf")
    }

    // With the switch off the expiry text is ignored and the form counts as valid; with it on the
    // text must parse as an ISO date.
    val valid = !hasExpiry.value || runCatching { LocalDate.parse(expiry.value) }.isSuccess
    // Without a picked file, or while a save runs, tapping Save does nothing.
    val save: () -> Unit = {
        val picked = file.value
        if (picked != null && !busy.value) {
            // 5 * 1024 * 1024 = 5,242,880 bytes, checked on the stored bytes, so for pictures the
            // compressed JPEG is what counts.
            if (picked.first.size > 5 * 1024 * 1024) {
                error.value = Sw.t("That file is too large (5 MB at most).")
            } else if (!valid) {
                error.value = "Write the expiry date as YYYY-MM-DD."
            } else {
                scope.launch {
                    busy.value = true; error.value = null
                    runCatching {
                        // Label and number are trimmed and sent even when empty; success leaves
                        // busy set because done replaces this sheet, while failure clears busy so
                        // Save can be tried again.
                        store.api.addSafeDoc(
                            kind.value.id, label.value.trim(), number.value.trim(),
                            if (hasExpiry.value) expiry.value.trim() else null, picked.second, picked.third, picked.first,
                        )
                    }.onSuccess { done() }
                     .onFailure { error.value = it.message; busy.value = false }
                }
            }
        }
    }

    SheetFrame("Add a document", Pair("Cancel", done), Pair(if (busy.value) "Saving…" else "Save", save)) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Box {
                Row(
                    Modifier.fillMaxWidth().heightIn(min = 52.dp).kitCard(12.dp)
                        .press("Document") { kindMenu.value = true }.padding(horizontal = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    T("Document", size = 15, modifier = Modifier.weight(1f))
                    T(kind.value.title, size = 15, color = K.secondary)
                }
                DropdownMenu(expanded = kindMenu.value, onDismissRequest = { kindMenu.value = false }, containerColor = K.surface) {
                    // Choosing a kind changes the kind sent on save and the default name of files
                    // picked afterwards.
                    kinds.forEach { k ->
                        DropdownMenuItem(
                            text = { T(k.title, color = K.text) },
                            onClick = { kind.value = k; kindMenu.value = false },
                        )
                    }
                }
            }
            InputBox(label.value, { label.value = it }, "Name (optional)", size = 15, radius = 12.dp)
            // The number is upper-cased as it is typed.
            InputBox(number.value, { number.value = it.uppercase() }, "Document number (optional)", size = 15, radius = 12.dp)
            Row(
                Modifier.fillMaxWidth().heightIn(min = 52.dp).kitCard(12.dp).padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                T("It has an expiry date", size = 15, modifier = Modifier.weight(1f))
                // Turning the switch off keeps the typed date, but save then sends null for the
                // expiry.
                Switch(checked = hasExpiry.value, onCheckedChange = { hasExpiry.value = it }, colors = SwitchDefaults.colors(checkedThumbColor = Color.White, checkedTrackColor = Palette.green))
            }
            if (hasExpiry.value) InputBox(expiry.value, { expiry.value = it }, "Expires (YYYY-MM-DD)", size = 15, radius = 12.dp)
            // The camera option appears only when the device reports some camera.
            if (ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
                OutlinePill("Take a photo") { takePhoto() }
            }
            OutlinePill("Choose a photo") { photo.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }
            OutlinePill("Choose a PDF") { pdf.launch(arrayOf("application/pdf")) }
            file.value?.let { T(Sw.t("Ready: %s", it.second), size = 13, color = K.secondary) }
            T("Stored encrypted. Only you can open it, and only the people you share a link with can see it.", size = 12, color = K.secondary)
            error.value?.let { T(it, size = 14, color = K.negative) }
        }
    }
}

// ── Sharing documents — with a link that ends ─────────────────────────────

@Composable
private fun SafeShareSheet(store: Store, docs: List<SafeDoc>, done: () -> Unit) {
    // Lets the user pick documents, a recipient and a lifetime, asks the server for a link, then
    // shows it as a QR code with a button to send it.
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Ids of the documents chosen for the link; tapping a row adds or removes its id.
    val picked = remember { mutableStateOf(emptySet<String>()) }
    val recipient = remember { mutableStateOf("") }
    // Link lifetime in hours, one of 24, 72 or 168, starting at one day.
    val hours = remember { mutableIntStateOf(24) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Once set, the sheet shows the result and offers no way back to the choices; Close is the
    // only exit.
    val url = remember { mutableStateOf<String?>(null) } // null = still choosing
    // Close calls done, which also makes the list fetch the shares again.
    SheetFrame("Share documents", null, "Close" to done) {
        Column(
            Modifier.fillMaxWidth().padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            val link = url.value
            if (link != null) {
                Column(
                    Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    T(Sw.t("Link for %s", recipient.value), size = 20, weight = FontWeight.Bold)
                    Box(Modifier.clip(RoundedCornerShape(16.dp)).background(Color.White).padding(12.dp)) {
                        QrImage(link)
                    }
                    T(
                        "They can scan this, or open the link you send. It stops working when it expires or when you cancel it.",
                        size = 14, color = K.secondary, align = TextAlign.Center,
                    )
                    PrimaryPill("Send link") { share(ctx, link) }
                }
            } else {
                T("Which documents?", size = 13, weight = FontWeight.SemiBold, color = K.secondary)
                docs.forEach { doc ->
                    val on = picked.value.contains(doc.id)
                    Row(
                        Modifier.fillMaxWidth().heightIn(min = 44.dp).press(doc.label ?: SafeKind.of(doc.kind).title, scale = 0.99f) {
                            // on is read when the row is composed, and the tap flips membership
                            // from that value.
                            picked.value = if (on) picked.value - doc.id else picked.value + doc.id
                        },
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(if (on) Icons.Filled.CheckCircle else Icons.Filled.RadioButtonUnchecked, null, tint = K.text)
                        T(doc.label ?: SafeKind.of(doc.kind).title, size = 15)
                    }
                }
                InputBox(recipient.value, { recipient.value = it }, "Who is it for? (e.g. CRDB Bank)", size = 16, radius = 12.dp)
                val choices = listOf(24, 72, 168)
                // indexOf maps the current hours to the selected segment: 72 gives index 1, and
                // tapping index 2 sets 168.
                Segmented(listOf(Sw.t("1 day"), Sw.t("3 days"), Sw.t("7 days")), choices.indexOf(hours.intValue)) {
                    hours.intValue = choices[it]
                }
                error.value?.let { T(it, size = 14, weight = FontWeight.SemiBold, color = K.negative) }
                // Enabled only with at least one document, a recipient of two or more characters
                // after trimming, and no request running: "  A  " trims to "A" and keeps it
                // disabled.
                PrimaryPill(
                    if (busy.value) "Creating…" else "Create link",
                    picked.value.isNotEmpty() && recipient.value.trim().length >= 2 && !busy.value,
                ) {
                    scope.launch {
                        busy.value = true; error.value = null
                        runCatching {
                            store.api.shareSafe(picked.value.toList(), recipient.value.trim(), hours.intValue)
                        }.onSuccess { url.value = it }
                         .onFailure { error.value = it.message }
                        // busy is cleared after either outcome; a success has already switched the
                        // sheet to the link view.
                        busy.value = false
                    }
                }
            }
        }
    }
}

// ── One document — open it ─────────────────────────────────────────────────

@Composable
private fun SafeDocViewer(store: Store, doc: SafeDoc, close: () -> Unit) {
    // Downloads one document's bytes when shown and displays an error, a spinner, an Open PDF
    // button or the decoded picture.
    val ctx = LocalContext.current
    val data = remember { mutableStateOf<ByteArray?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // Keyed on the document id, so the download runs once per document while the viewer stays
    // composed.
    LaunchedEffect(doc.id) {
        try {
            data.value = store.api.safeDocFile(doc.id)
        } catch (e: Exception) {
            // Falls back to toString, so a failed download always leaves a non-null error.
            error.value = e.message ?: e.toString()
        }
    }
    SheetFrame(doc.label ?: SafeKind.of(doc.kind).title, null, "Close" to close) {
        Column(
            Modifier.fillMaxWidth().padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            val bytes = data.value
            val failure = error.value
            // An error wins over everything, then the spinner while bytes are null, then the MIME
            // type decides between PDF and picture.
            when {
                failure != null -> T(failure, size = 14, color = K.negative)
                bytes == null -> CircularProgressIndicator(color = K.ink)
                doc.mime == "application/pdf" -> PrimaryPill("Open PDF") {
                    // PDFs are handed to another app through a cached copy shared by the FileProvider.
                    val pdfFile = File(ctx.cacheDir, "safe/" + doc.id + ".pdf")
                    pdfFile.parentFile?.mkdirs()
                    pdfFile.writeBytes(bytes)
                    // The authority must match a FileProvider declared for this package with the
                    // ".files" suffix, and the cache path must be among its configured paths, or
                    // getUriForFile throws.
                    val uri = FileProvider.getUriForFile(ctx, ctx.packageName + ".files", pdfFile)
                    try {
                        // The read grant lets the receiving app open the content URI without a
                        // storage permission of its own.
                        ctx.startActivity(
                            Intent(Intent.ACTION_VIEW)
                                .setDataAndType(uri, "application/pdf")
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        )
                    } catch (e: ActivityNotFoundException) {
                        Toast.makeText(ctx, Sw.t("No app on this phone can open PDFs."), Toast.LENGTH_SHORT).show()
                    }
                }
                else -> BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.let {
                    Image(it.asImageBitmap(), doc.label, Modifier.fillMaxWidth())
                }
            }
        }
    }
}

/**
 * The sheet's body as Safe.kt first drew it in place; [IdSafeSheetContent], the fuller copy (PIN unlock, each
 * link's status and expiry), draws it now, so nothing calls this.
 */
@Composable
private fun IdSafeSheetBody(
    store: Store, scope: CoroutineScope, unlocked: MutableState<Boolean>, loaded: MutableState<Boolean>,
    error: MutableState<String?>, reload: MutableIntState, docs: MutableState<List<SafeDoc>>,
    shares: MutableState<List<SafeShare>>, screen: MutableState<String>, viewing: MutableState<SafeDoc?>,
    removing: MutableState<SafeDoc?>,
) {
    // Draws the locked screen or, once unlocked, the spinner, the error panel or the list, reading
    // and writing the state holders that IdSafeSheet owns.
    Column(
        Modifier.fillMaxWidth().padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        if (!unlocked.value) {
            val ctx = LocalContext.current
            // Starts from whether the device has a secure lock and is rechecked only by the button
            // below.
            var enabled by remember { mutableStateOf(deviceSecure(ctx)) }
            // Only a confirmed screen lock unlocks the safe, which in turn starts the first fetch.
            val screenLock = rememberScreenLock { ok -> if (ok) unlocked.value = true }
            RowHeader("Your Documents")
            if (enabled) {
                PrimaryPill("🔓 Unlock your Documents") {
                    // The tap does nothing unless the context is a FragmentActivity and a secure
                    // lock still exists.
                    val activity = ctx as? FragmentActivity
                    if (activity != null && deviceSecure(ctx)) screenLock("Unlock your Documents")
                }
            } else {
                T(
                    "To protect your documents, your phone first needs a PIN, pattern, or fingerprint set up.",
                    size = 14, color = K.secondary,
                )
                // Rechecks after a lock has been set up; the unlock button appears once
                // deviceSecure reports true.
                PrimaryPill("I've set one up, check again") { enabled = deviceSecure(ctx) }
            }
            EmptyState(
                art = "royal",
                title = "Your documents never leave your phone",
                body = "Keep licences, permits, certificates and anything else worth not losing on this phone. " +
                    "Only you can open them, and only the people you share a link with can see them.",
            )
        } else when {
            // The spinner shows only until the first fetch finishes, since loaded is never reset.
            !loaded.value -> Box(
                Modifier.fillMaxWidth().padding(30.dp),
                contentAlignment = Alignment.Center,
            ) { CircularProgressIndicator(color = K.ink) }
            // Any error, including one from a failed delete or cancel, replaces the list with this
            // panel; its retry bumps reload, and a successful fetch clears the error.
            error.value != null -> ErrorPanel(error.value) { reload.intValue++ }
            else -> {
                RowHeader("Your ID Safe")
                if (docs.value.isEmpty()) {
                    EmptyState(
                        art = "royal",
                        title = "Nothing in your ID Safe yet",
                        body = "Keep your passport, ID card, licence, visa or NDA here — " +
                            "only you can open it, and only the people you say can see.",
                    )
                } else {
                    // Rows only set viewing or removing; IdSafeSheet then shows the viewer or the
                    // confirmation dialog.
                    docs.value.forEach { doc -> DocRow(doc, { viewing.value = doc }, { removing.value = doc }) }
                }
                PrimaryPill("Add a document") { screen.value = "add" }
                if (docs.value.isNotEmpty()) {
                    OutlinePill("Share a document with someone") { screen.value = "share" }
                }
                if (shares.value.isNotEmpty()) {
                    RowHeader("Your shares")
                    shares.value.forEach { share ->
                        val active = share.live
                        Row(
                            Modifier.fillMaxWidth().kitCard().padding(14.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            T(share.recipient, size = 15, weight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                            if (active) {
                                OutlinePill("Cancel", Modifier.weight(0.5f)) {
                                    scope.launch {
                                        try {
                                            // After the server revokes the share, reload refetches
                                            // so its live flag updates; a failure shows in the
                                            // error panel instead.
                                            store.api.revokeSafeShare(share.id)
                                            reload.intValue++
                                        } catch (e: Exception) {
                                            error.value = e.message
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
