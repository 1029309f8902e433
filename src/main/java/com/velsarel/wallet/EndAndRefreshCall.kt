/*
 * Ends the room's call, then reloads its status into the given state.
 */
package com.velsarel.wallet

import androidx.compose.runtime.MutableState
import kotlin.coroutines.cancellation.CancellationException

/**
 * A status fetch failing with anything but cancellation stores null.
 */
suspend fun endAndRefreshCall(store: Store,roomId:String,call: MutableState<CallStatus?>){store.api.endCall(roomId);val r = runCatching{ store.api.callStatus(roomId) };(r.exceptionOrNull() as? CancellationException)?.let { throw it };call.value=r.getOrNull()}
