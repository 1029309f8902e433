package com.velsarel.wallet

import androidx.compose.runtime.MutableState

// Appends the sent message unless one with the same seq is already in the list.
suspend fun sendEngagementChatMessage(store: Store,roomId:String,text:String,messages: MutableState<List<EngagementMessage>>,draft: MutableState<String>,error: MutableState<String>,sending: MutableState<Boolean>){val r = runCatching{ store.api.sendEngagementMessage(roomId, text) };if (r.isSuccess){val m=r.getOrThrow();if (messages.value.none{it.seq==m.seq})messages.value = messages.value + m;draft.value=""};if (r.isFailure){error.value= Sw.t("Couldn't send. Check your connection and try again.")};sending.value=false}
