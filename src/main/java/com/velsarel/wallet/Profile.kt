package com.velsarel.wallet

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The picture of Mokoa avatar [slot] (1–6, in ProfileRules.toys order); any other slot shows the first. */
fun toyDrawable(slot: Int): Int = when (slot) {
    2 -> R.drawable.toy_avatar2
    3 -> R.drawable.toy_avatar3
    4 -> R.drawable.toy_avatar4
    5 -> R.drawable.toy_avatar5
    6 -> R.drawable.toy_avatar6
    else -> R.drawable.toy_avatar1
}

/** The face at the top of Home, the photo or else the chosen avatar; it opens Profile and settings. */
@Composable
fun ProfileButton(store: Store, prefs: Prefs, onClick: () -> Unit) {
    val photo = remember(prefs.photoVersion) { prefs.photo() }
    val face = Modifier.size(40.dp).clip(CircleShape)
    Box(Modifier.size(48.dp).press(Sw.t("Profile and settings"), Role.Button, onClick = onClick), contentAlignment = Alignment.Center) {
        if (photo != null) Image(photo, null, face, contentScale = ContentScale.Crop)
        else Image(painterResource(toyDrawable(ProfileRules.toyIndex(prefs.toy, prefs.displayName.ifEmpty { store.name }))), null, face, contentScale = ContentScale.Crop)
    }
}

/** A labelled field of the account page, with its [error] under it. */
@Composable
fun ProfileField(label: String, value: String, onChange: (String) -> Unit, error: String?, keyboard: KeyboardType = KeyboardType.Text) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        SectionLabel(label)
        InputBox(value, onChange, "", keyboard, contentDesc = label)
        error?.let { FormError(it) }
    }
}

/** A row of the PIN card: lock icon (or [icon]), [label] (red when [danger]) and a chevron. */
@Composable
fun PinRow(label: String, danger: Boolean = false, icon: ImageVector = Ic.lock, onClick: () -> Unit) {
    val color = if (danger) K.negative else K.text
    Row(
        Modifier.fillMaxWidth().heightIn(min = 52.dp).press(onClick = onClick).padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, Modifier.size(20.dp), tint = color)
        T(label, 15, FontWeight.SemiBold, color, Modifier.weight(1f))
        Icon(Ic.chevronRight, null, Modifier.size(18.dp), tint = K.secondary)
    }
}

/** Shows [text] over the PIN keypad; bumping [tick] clears and shakes it, even for the same text. */
internal fun flagPinSetup(message: MutableState<String?>, tick: MutableIntState, text: String) {
    message.value = text
    tick.intValue++
}

/** What still stops this account from being closed; empty when nothing does. */
suspend fun Store.deleteBlockers(): List<String> = api.closeBlockers()

/** The picked image as the JPEG kept in profile.jpg, at most 512 px on its longer side; null if unreadable. */
private fun profileJpeg(ctx: Context, uri: Uri): ByteArray? {
    val bmp = ctx.contentResolver.openInputStream(uri)?.use(BitmapFactory::decodeStream) ?: return null
    val s = 512f / maxOf(bmp.width, bmp.height)
    val out = if (s < 1f) Bitmap.createScaledBitmap(bmp, (bmp.width * s).toInt().coerceAtLeast(1), (bmp.height * s).toInt().coerceAtLeast(1), true) else bmp
    return ByteArrayOutputStream().also { out.compress(Bitmap.CompressFormat.JPEG, 85, it) }.toByteArray()
}

/**
 * The profile sheet (Sheet.Profile). It opens on security — app lock, PIN, appearance, other
 * phones, deleting the account, signing out — and "Your profile" opens the account page (photo,
 * avatar, name, phone, email, kept on this phone). The PIN steps replace the sheet while they run.
 * Business [open]s the business dashboard (without a business, the card that opens one).
 * [onNewToken] gets the token that replaces this phone's once other phones are signed out; the
 * root keeps it. [onSignOut] is the root's sign-out.
 */
@Composable
fun profileContent(store: Store, prefs: Prefs, open: (Sheet) -> Unit, close: () -> Unit, onNewToken: (String) -> Unit, onSignOut: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val pin = LocalAppPin.current
    val page = remember { mutableStateOf<String?>(null) }
    val account = page.value == "account"
    // Each visit to the account page starts from what is saved.
    val name = remember(account) { mutableStateOf(prefs.displayName.ifEmpty { store.name }) }
    val phone = remember(account) { mutableStateOf(prefs.profilePhone.ifEmpty { store.phone }) }
    val email = remember(account) { mutableStateOf(prefs.email) }
    val toy = remember(account) { mutableStateOf(ProfileRules.toyIndex(prefs.toy, name.value)) }
    val photo = remember(account, prefs.photoVersion) { mutableStateOf(prefs.photo()) }
    val photoBytes = remember(account) { mutableStateOf<ByteArray?>(null) }
    val photoRemoved = remember(account) { mutableStateOf(false) }
    val tried = remember(account) { mutableStateOf(false) }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) scope.launch {
            val jpeg = withContext(Dispatchers.IO) { runCatching { profileJpeg(ctx, uri) }.getOrNull() } ?: return@launch
            photo.value = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size).asImageBitmap()
            photoBytes.value = jpeg
            photoRemoved.value = false
        }
    }
    val pinSet = remember { mutableStateOf(pin.isSet) }
    val pinMode = remember { mutableStateOf<PinMode?>(null) }
    val othersDone = remember { mutableStateOf(false) }
    val othersBusy = remember { mutableStateOf(false) }
    val confirmOthers = remember { mutableStateOf(false) }
    val deleteBusy = remember { mutableStateOf(false) }
    val confirmDelete = remember { mutableStateOf(false) }
    val blockers = remember { mutableStateOf(emptyList<String>()) }
    val error = remember { mutableStateOf<String?>(null) }
    val signingOut = remember { mutableStateOf(false) }

    pinMode.value?.let { mode ->
        PinSetupSheet(pin, mode, close = { pinMode.value = null }, onDone = { pinSet.value = pin.isSet })
        return
    }

    SheetFrame(
        if (account) "Your profile" else "Security & privacy",
        action = if (account) "Back" to { page.value = null } else "Close" to close,
        trailing = if (account) null else "Your profile" to { page.value = "account" },
    ) {
        if (!account) Column(Modifier.padding(start = 20.dp, top = 20.dp, end = 20.dp).v29Card()) { PinRow("Business", icon = Ic.store) { open(Sheet.Business) } }
        val errors = Triple(ProfileRules.nameError(name.value), ProfileRules.phoneError(phone.value), ProfileRules.emailError(email.value))
        ProfileSheetContent(
            picker, errors, prefs, scope, store, page, photo, toy, photoBytes, photoRemoved, name, tried, phone, email, ctx,
            pinSet, pinMode, othersDone, othersBusy, confirmOthers, deleteBusy, confirmDelete, blockers, error,
        )(this)
        if (!account) T(
            if (signingOut.value) "Signing out…" else "Sign out", 14, FontWeight.SemiBold,
            modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp).press(enabled = !signingOut.value) {
                // This phone's session ends on the server too; signing out here goes ahead either way.
                signingOut.value = true
                scope.launch { runCatching { store.api.logout() }; onSignOut() }
            }.padding(vertical = 12.dp),
            align = TextAlign.Center,
        )
    }

    if (confirmOthers.value) AlertDialog(
        onDismissRequest = { confirmOthers.value = false },
        confirmButton = {
            TextButton(onClick = {
                confirmOthers.value = false
                scope.launch { revokeOtherSessions(store, onNewToken, othersBusy, othersDone, error) }
            }) { ConfirmActionText(Sw.t("Sign out")) }
        },
        dismissButton = { TextButton(onClick = { confirmOthers.value = false }) { T("Cancel", 14) } },
        title = { T("Sign out other phones?", 16, FontWeight.SemiBold) },
        text = { T("Use this if a phone is lost or stolen. You stay signed in here.", 14) },
    )

    // With blockers the dialog only lists them; without, it asks to confirm.
    if (confirmDelete.value) {
        val list = blockers.value
        AlertDialog(
            onDismissRequest = { confirmDelete.value = false },
            confirmButton = {
                if (list.isEmpty()) TextButton(onClick = {
                    confirmDelete.value = false
                    scope.launch { closeAccount(store, onSignOut, deleteBusy, error) }
                }) { ConfirmActionText(Sw.t("Delete account")) }
                else TextButton(onClick = { confirmDelete.value = false }) { T("OK", 14) }
            },
            dismissButton = if (list.isEmpty()) ({ TextButton(onClick = { confirmDelete.value = false }) { T("Cancel", 14) } }) else null,
            title = { T(if (list.isEmpty()) "Delete your VelsaRel account?" else "Before you can delete your account", 16, FontWeight.SemiBold) },
            text = {
                T(
                    if (list.isNotEmpty()) list.joinToString("\n")
                    else "This can't be undone. You'll be signed out and your wallet closed. We keep your identity and transaction records for as long as the law requires.",
                    14,
                )
            },
        )
    }

    error.value?.let { e ->
        AlertDialog(
            onDismissRequest = { error.value = null },
            confirmButton = { TextButton(onClick = { error.value = null }) { T("OK", 14) } },
            title = { T("That didn't work", 16, FontWeight.SemiBold) },
            text = { T(e.ifBlank { "Check your connection and try again." }, 14) },
        )
    }
}
