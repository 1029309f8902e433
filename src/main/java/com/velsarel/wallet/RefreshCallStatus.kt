/*
 * Reloads the room's call status into the given state.
 */
package com.velsarel.wallet

import androidx.compose.runtime.MutableState
import kotlin.coroutines.cancellation.CancellationException

/**
 * Cancellation is rethrown; other failures set the state to null.
 */
suspend fun refreshCallStatus(store: Store,roomId:String,call: MutableState<CallStatus?>){val r = runCatching{ store.api.callStatus(roomId) };(r.exceptionOrNull() as? CancellationException)?.let { throw it };call.value=r.getOrNull()}
