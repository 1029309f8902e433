package com.velsarel.wallet

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState

suspend fun sendRideSafetySms(
    room: EngagementRoom,
    model: RideModel,
    ctx: Context,
    contactState: MutableState<Pair<String, String>>,
    errorState: MutableState<String?>,
    busyState: MutableState<Boolean>
) {
    // The trip link is only shared while the room's location is open; a failed lookup falls back to the plain text.
    val tripLink = room.takeIf { it.locationOpen }?.let { liveRoom ->
        runCatching { link(model, liveRoom, ctx) }.getOrNull()
    }
    // With no trip link, the text names room.otherName and asks for a call instead.
    val body = tripLink?.let { Sw.t("I need help on a VelsaRel ride. Follow my trip: %s", it) }
        ?: Sw.t("I need help on a VelsaRel ride with %s. Please call me.", room.otherName)
    runCatching {
        // The contact pair's second value is the number; a missing SMS app is reported, not
        // thrown.
        ctx.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:${contactState.value.second}")).putExtra("sms_body", body))
    }.onFailure { errorState.value = Sw.t("No messaging app on this phone.") }
    busyState.value = false
}
