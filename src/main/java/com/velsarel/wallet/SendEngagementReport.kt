package com.velsarel.wallet

import android.content.Context
import androidx.compose.runtime.MutableState

// After a successful report, stop sharing live location if it is for this room and close the chat.
suspend fun sendEngagementReport(store: Store,roomId:String,reportText: MutableState<String>,ctx: Context,chatOpen: MutableState<Boolean>,error: MutableState<String>){val r = runCatching{ store.api.reportEngagement(roomId, reportText.value) };if (r.isSuccess){ if(LiveLocation.room==roomId){LiveLocation.stop(ctx, store.api, false)}; chatOpen.value=false };if (r.isFailure){error.value= Sw.t("Couldn't send the report. Try again.")}}
