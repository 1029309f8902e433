/*
 * Draws the body of a profile sheet as one of two pages, chosen by the page holder. The account
 * page edits the photo, the avatar, the name, the phone and the email. The other page covers the
 * app lock, the PIN, the appearance, signing out other phones and deleting the account. Every
 * value it shows or changes lives in MutableState holders passed in by the caller, so this class
 * only reads and writes them. Flags such as pinMode, confirmOthers and confirmDelete are only set
 * here and are never read back here. Validation errors arrive precomputed in errors and appear
 * only after a save attempt.
 */
package com.velsarel.wallet

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CameraAlt
import androidx.compose.material.icons.outlined.Contrast
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds the state holders and services the sheet works on; it keeps no state of its own beyond the
 * remembered lockOff flag on the security page.
 */
internal class ProfileSheetContent(
    val picker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    val errors: Triple<String?, String?, String?>,
    val prefs: Prefs,
    val scope: CoroutineScope,
    val store: Store,
    val page: MutableState<String?>,
    val photo: MutableState<ImageBitmap?>,
    val toy: MutableState<Int>,
    val photoBytes: MutableState<ByteArray?>,
    val photoRemoved: MutableState<Boolean>,
    val name: MutableState<String>,
    val tried: MutableState<Boolean>,
    val phone: MutableState<String>,
    val email: MutableState<String>,
    val ctx: Context,
    val pinSet: MutableState<Boolean>,
    val pinMode: MutableState<PinMode?>,
    val othersDone: MutableState<Boolean>,
    val othersBusy: MutableState<Boolean>,
    val confirmOthers: MutableState<Boolean>,
    val deleteBusy: MutableState<Boolean>,
    val confirmDelete: MutableState<Boolean>,
    val blockers: MutableState<List<String>>,
    val error: MutableState<String?>,
) {
    /**
     * The operator form lets an instance be called like a composable function, and the body runs
     * with the caller's ColumnScope as its receiver.
     */
    @Composable
    operator fun invoke(sheetColumn: ColumnScope) {
        with(sheetColumn) {
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(18.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                // Only the exact string "account" opens the account page; null or any other value
                // shows the security page.
                if (page.value == "account") {
                    // ── Account page ──
                    Column(
                        Modifier.press(if (photo.value != null) "Change photo" else "Add photo") {
                            // Opens the system picker limited to images; the chosen Uri goes to
                            // whatever callback the caller registered with picker, not to this
                            // code.
                            picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                        }, verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Box(contentAlignment = Alignment.TopStart) {
                            // Read once into a local so that the null check smart-casts it for
                            // Image.
                            val ph = photo.value
                            // A chosen photo always wins over the avatar, and the avatar drawable
                            // comes from the current toy number.
                            if (ph != null) Image(ph, null, Modifier.size(96.dp).clip(CircleShape), contentScale = ContentScale.Crop)
                            else Image(painterResource(toyDrawable(toy.value)), null, Modifier.size(96.dp).clip(CircleShape), contentScale = ContentScale.Crop)
                            // The camera badge sits 4dp past the bottom-right corner, and its
                            // border uses the background colour to cut it out from the picture.
                            Box(
                                Modifier.align(Alignment.BottomEnd).offset(4.dp, 4.dp).size(32.dp).clip(CircleShape).background(V29.lime).border(3.dp, K.background, CircleShape),
                                contentAlignment = Alignment.Center
                            ) { Icon(Icons.Outlined.CameraAlt, null, Modifier.size(15.dp), tint = V29.onLime) }
                        }
                        // This label repeats the text given to the press label above, so what is
                        // read aloud matches what is shown.
                        T(if (photo.value != null) "Change photo" else "Add photo", 14, FontWeight.SemiBold)
                    }
                    // Removing clears both the bitmap and any pending bytes, and sets photoRemoved
                    // so Save deletes the stored photo instead of leaving it alone.
                    if (photo.value != null) T(
                        "Remove photo", 13, FontWeight.SemiBold, K.secondary,
                        Modifier.heightIn(min = 44.dp).press { photo.value = null; photoBytes.value = null; photoRemoved.value = true }.padding(vertical = 12.dp)
                    )
                    // The avatars are the default face; choose one to use instead of a photo.
                    Column(Modifier.v29Card().padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
                        // The heading changes because, while a photo is set, the avatars are only
                        // a fallback.
                        T(
                            if (photo.value != null) "Mokoa avatars (used when there's no photo)" else "Or pick your Mokoa avatar",
                            13, FontWeight.SemiBold, K.secondary
                        )
                        Row(
                            Modifier.horizontalScroll(rememberScrollState()).padding(vertical = 6.dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top
                        ) {
                            // Avatar numbers start at 1, so the first label maps to toy 1, the
                            // second to toy 2, and so on.
                            ProfileRules.toys.forEachIndexed { index, label ->
                                val pick = index + 1
                                // An avatar is highlighted only while no photo is set, so none
                                // looks selected behind a photo.
                                val on = photo.value == null && toy.value == pick
                                // Picking an avatar also drops the photo, in the same way as
                                // Remove photo, so the next save clears any stored photo.
                                Column(
                                    Modifier.width(76.dp).press("Avatar $label") { toy.value = pick; photo.value = null; photoBytes.value = null; photoRemoved.value = true },
                                    verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.CenterHorizontally
                                ) {
                                    // The ring is always 3dp wide and only its colour changes, so
                                    // selecting an avatar never shifts the layout.
                                    Box(Modifier.border(3.dp, if (on) V29.lime else Color.Transparent, CircleShape).padding(4.dp), contentAlignment = Alignment.TopStart) {
                                        Image(painterResource(toyDrawable(pick)), null, Modifier.size(64.dp).clip(CircleShape), contentScale = ContentScale.Crop)
                                    }
                                    T(label, 12, if (on) FontWeight.Bold else FontWeight.Medium, maxLines = 1)
                                }
                            }
                        }
                    }
                    Column(Modifier.v29Card().padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
                        // errors.first, second and third belong to name, phone and email in that
                        // order, and each stays hidden until tried is set.
                        ProfileField("Full name", name.value, { name.value = it }, if (tried.value) errors.first else null)
                        ProfileField("Phone", phone.value, { phone.value = it }, if (tried.value) errors.second else null, KeyboardType.Phone)
                        ProfileField("Email", email.value, { email.value = it }, if (tried.value) errors.third else null, KeyboardType.Email)
                    }
                    // Save sets tried first so errors become visible, then writes only when all
                    // three errors are null. Name and email are trimmed, but the phone is stored
                    // as typed. New photo bytes take priority; otherwise a removal stores null;
                    // otherwise the saved photo is untouched. For example, photo then avatar gives
                    // null bytes and photoRemoved true, so setPhoto(null). Clearing page ends the
                    // account page.
                    PrimaryPill("Save changes") { tried.value = true; if (errors.first == null && errors.second == null && errors.third == null) { prefs.saveProfile(name.value.trim(), phone.value, email.value.trim(), toy.value); val ph = photoBytes.value; if (ph != null) prefs.setPhoto(ph) else if (photoRemoved.value) prefs.setPhoto(null); page.value = null } }
                    T("Saved on this phone. Your Mokoa account details don't change.", 12, color = K.secondary, align = TextAlign.Center)
                } else {
                    // ── Security page ── (lock · PIN · appearance · account actions)
                    Column(Modifier.fillMaxWidth().padding(top = 12.dp), verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
                        // The lock can only be used if the phone has a screen lock or a PIN is
                        // set; otherwise the switch below is disabled.
                        val secure = deviceSecure(ctx) || pinSet.value
                        Row(
                            Modifier.fillMaxWidth().heightIn(min = 52.dp).clip(RoundedCornerShape(24.dp)).background(V29.card).padding(horizontal = 16.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(Icons.Outlined.Lock, null, Modifier.size(20.dp), tint = K.text)
                            T("  Require screen lock to open", 15, FontWeight.SemiBold, modifier = Modifier.weight(1f))
                            // Turning it off must be authorised; turning it on stays one tap.
                            val lockOff = remember { mutableStateOf(false) }
                            // Dismissing just hides the dialog, and the lock is turned off only
                            // after authorisation succeeds.
                            if (lockOff.value) AuthorizeDialog(
                                "Turn off the app lock", { lockOff.value = false },
                                onAuthorize = { lockOff.value = false; prefs.chooseAppLock(false) }
                            )
                            // The checked state reads prefs.appLock directly. Switching on applies
                            // at once, while switching off only opens the dialog, so the switch
                            // stays on until authorised.
                            Switch(
                                checked = prefs.appLock, onCheckedChange = { next -> if (next) prefs.chooseAppLock(true) else lockOff.value = true },
                                enabled = secure,
                                colors = SwitchDefaults.colors(checkedThumbColor = Color.White, checkedTrackColor = V29.lime)
                            )
                        }
                        // The PIN case is tested first, so with both a PIN and a screen lock the
                        // text names the PIN.
                        T(
                            when {
                                pinSet.value -> "Falls back to your Mokoa PIN. Locks again after a minute away."
                                deviceSecure(ctx) -> "Uses your phone's screen lock. Locks again after a minute away."
                                else -> "Set a Mokoa PIN below, or a screen lock on your phone, to use this."
                            }, 12, color = K.secondary
                        )
                        // The app PIN that backs the lock.
                        Column(
                            Modifier.fillMaxWidth().padding(top = 8.dp).clip(RoundedCornerShape(24.dp)).background(V29.card),
                            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
                        ) {
                            // Each row only sets pinMode; Change and Remove are offered only when
                            // a PIN exists, and Set only when none does.
                            if (pinSet.value) {
                                PinRow("Change Mokoa PIN") { pinMode.value = PinMode.CHANGE }
                                Hairline(Modifier.padding(start = 48.dp))
                                PinRow("Remove PIN", true) { pinMode.value = PinMode.REMOVE }
                            } else {
                                PinRow("Set up a 6-digit Mokoa PIN") { pinMode.value = PinMode.SET }
                            }
                        }
                    }
                    // Appearance: the screen follows the phone itself, or is forced light or dark.
                    Column(
                        Modifier.fillMaxWidth().padding(top = 12.dp).clip(RoundedCornerShape(24.dp)).background(V29.card).padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Icon(Icons.Outlined.Contrast, null, Modifier.size(20.dp), tint = K.text)
                            T("Appearance", 15, FontWeight.SemiBold)
                        }
                        // modes and labels are matched by position, so both lists must keep the
                        // same order and length.
                        val modes = listOf("system", "light", "dark")
                        val labels = listOf("Match phone", "Light", "Dark")
                        // A stored value not in modes gives -1, which is raised to 0 so Match
                        // phone shows as selected; for example, an unknown "dim" selects index 0.
                        val idx = modes.indexOf(prefs.appearance).coerceAtLeast(0)
                        // The tapped segment index is mapped back to its mode string before it is
                        // stored.
                        Segmented(labels, idx) { i -> prefs.chooseAppearance(modes[i]) }
                    }
                    // Sign out other phones.
                    val signOutLabel = when { othersDone.value -> "Other phones signed out"; othersBusy.value -> "Signing out…"; else -> "Sign out other phones" }
                    // Tapping only raises confirmOthers, and the press is disabled while busy or
                    // after success. The label checks done before busy, so a finished sign-out
                    // always reads as done.
                    T(
                        signOutLabel, 14, FontWeight.SemiBold,
                        modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp)
                            .press(enabled = !othersBusy.value && !othersDone.value) { confirmOthers.value = true }
                            .padding(vertical = 12.dp),
                        align = TextAlign.Center,
                    )

                    // Delete account (danger).
                    val deleteLabel = if (deleteBusy.value) "Checking…" else "Delete account"
                    // Disabling the press while deleteBusy is true stops a second check starting
                    // while one is running.
                    T(
                        deleteLabel, 14, FontWeight.SemiBold, color = K.negative,
                        modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp)
                            .press(enabled = !deleteBusy.value) {
                                // Checks what still blocks deleting before asking to confirm.
                                scope.launch {
                                    // Set inside the coroutine, so the label reads Checking… for
                                    // exactly as long as the lookup runs.
                                    deleteBusy.value = true
                                    try {
                                        // The blockers are fetched before asking, and the
                                        // confirmation is raised only if this call returns without
                                        // throwing.
                                        blockers.value = store.deleteBlockers()
                                        confirmDelete.value = true
                                    } catch (e: Exception) {
                                        // A failure skips the confirmation and puts the message in
                                        // error, and a null message becomes an empty string.
                                        error.value = e.message.orEmpty()
                                    } finally {
                                        // Runs on success and on failure alike, so the button is
                                        // always enabled again afterwards.
                                        deleteBusy.value = false
                                    }
                                }
                            }
                            .padding(vertical = 12.dp),
                        align = TextAlign.Center,
                    )
                }
            }
        }
    }
}
