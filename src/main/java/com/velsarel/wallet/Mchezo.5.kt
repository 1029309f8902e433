package com.velsarel.wallet

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// Runs a circle action; a move or a cancel also refreshes the store.
fun circleDetailSheetRun(
    scope: CoroutineScope,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
    store: Store,
    circle: MutableState<Circle>,
    onChange: (Circle) -> Unit,
    action: String,
    body: JSONObject = JSONObject(),
    moved: Boolean = false,
) {
    error.value = null; busy.value = true
    scope.launch {
        runCatching { store.api.circleAction(circle.value.id, action, body) }
            .onSuccess {
                circle.value = it; onChange(it)
                // Only moves and cancels trigger a full store refresh; other actions just update
                // this circle.
                if (moved || action == "cancel") store.refresh()
            }
            .onFailure { error.value = it.message }
        busy.value = false
    }
}

// Invites a phone number to the circle. A 404 means the number has no account yet: the
// referral invite code is loaded (once) and the number is remembered for a WhatsApp invite.
fun circleDetailSheetInvite(
    scope: CoroutineScope,
    phone: MutableState<String>,
    notOnVelsaRel: MutableState<String?>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
    store: Store,
    onChange: (Circle) -> Unit,
    circle: MutableState<Circle>,
    inviteCode: MutableState<String?>,
) {
    // Captured before launching so the remembered number is the one actually sent, even if the
    // field is edited meanwhile.
    val p = phone.value
    notOnVelsaRel.value = null; error.value = null; busy.value = true
    scope.launch {
        try {
            val updated = store.api.circleAction(
                circle.value.id, "invite", JSONObject().put("phone", p)
            )
            // The field is cleared only on success, so a failed invite keeps the typed number.
            circle.value = updated; onChange(updated); phone.value = ""
        } catch (e: com.velsarel.wallet.ApiError) {
            if (e.status == 404) {
                // Fetched only while unknown; a failed lookup leaves null, so a later 404 tries
                // again.
                if (inviteCode.value == null) {
                    inviteCode.value = runCatching { store.api.referrals().code }.getOrNull()
                }
                notOnVelsaRel.value = p
            } else error.value = e.message
        } catch (e: Exception) { error.value = e.message }
        // Reached after both success and every caught failure, so the sheet never stays busy.
        busy.value = false
    }
}

// Opens a WhatsApp chat with `phone` carrying the circle invite message, plus the invite code
// link when one is known.
internal fun Context.circleDetailSheetWhatsApp(
    circle: MutableState<Circle>,
    inviteCode: MutableState<String?>,
    phone: String,
) {
    val message = Sw.t(
        "Join my Mchezo group \"%s\" on VelsaRel: %s %s, and everyone gets the full pot once. Get the app and sign up with this number",
        circle.value.name, circle.value.money(circle.value.amount),
        circle.value.frequencyText.lowercase(),
    ) + (inviteCode.value?.let { Sw.t(", using my invite code %s: %s", it, "https://wallet.example/i/$it") }
        ?: ": https://wallet.example/")
    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(
        "https://wa.me/${MchezoRules.waDigits(phone)}?text=${Uri.encode(message)}",
    )))
}
