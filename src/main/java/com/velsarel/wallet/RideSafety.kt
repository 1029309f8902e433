package com.velsarel.wallet

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/** The "follow my trip" link of the trip behind [room], from the wallet API the signed-in [model] uses. */
suspend fun link(model: RideModel, room: EngagementRoom, ctx: Context): String {
    if (Session(ctx).getToken() == null) throw RideFailure(Sw.t("Sign in to share this trip."))
    return model.store.api.tripShareLink(room.room)
}

/** Safety on a trip, over its room: share the trip, alert the emergency contact, and the contact's editor. */
@Composable
fun RideSafetySheet(store: Store, room: EngagementRoom, open: (Sheet) -> Unit, close: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val model = rememberRideModel(store, open)
    val contact = remember { mutableStateOf(EmergencyContact.load(ctx)) }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf(false) }
    SheetFrame("Safety", "Back" to { if (editing) editing = false else close() }) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            if (editing) EmergencyContactEditor(contact) { editing = false }
            else {
                T(Sw.t("Sends a link that shows your live location, the driver and the car until 6 hours after departure. %s can also see your location while you share.", room.otherName), 14, color = K.secondary)
                PrimaryPill(if (busy.value) Sw.t("Getting the link…") else Sw.t("Share this trip"), !busy.value) {
                    busy.value = true; error.value = null
                    scope.launch { shareRideTrip(ctx, model, room, error, busy) }
                }
                val (name, phone) = contact.value
                if (phone.isNotEmpty()) OutlinePill(Sw.t("Alert %s", name), enabled = !busy.value) {
                    busy.value = true; error.value = null
                    scope.launch { sendRideSafetySms(room, model, ctx, contact, error, busy) }
                }
                OutlinePill(Sw.t(if (phone.isEmpty()) "Add an emergency contact" else "Change emergency contact")) { editing = true }
                error.value?.let { FormError(it) }
            }
        }
    }
}

/** Name and number of the person to alert, kept on this phone only. */
@Composable
private fun EmergencyContactEditor(contact: MutableState<Pair<String, String>>, done: () -> Unit) {
    val ctx = LocalContext.current
    var name by remember { mutableStateOf(contact.value.first) }
    var phone by remember { mutableStateOf(contact.value.second) }
    var error by remember { mutableStateOf<String?>(null) }
    fun keep(n: String, p: String) { EmergencyContact.save(ctx, n, p); contact.value = n to p; done() }
    T("Emergency contact", 17, FontWeight.SemiBold)
    T("Saved only on this phone. We don't message them. You choose when to alert them.", 14, color = K.secondary)
    InputBox(name, { name = it }, Sw.t("Name"), contentDesc = "Name")
    InputBox(phone, { phone = it }, Sw.t("Phone number"), KeyboardType.Phone, contentDesc = "Phone number")
    error?.let { FormError(it) }
    PrimaryPill(Sw.t("Save")) {
        val number = EmergencyContact.normalize(phone)
        if (name.isBlank() || number == null) error = Sw.t("Enter a name and a full phone number.") else keep(name.trim(), number)
    }
    if (contact.value.second.isNotEmpty()) OutlinePill(Sw.t("Remove contact")) { keep("", "") }
}
