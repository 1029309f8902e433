package com.velsarel.wallet

/**
 * Tell the server to stop a live share. Failures are swallowed (runCatching).
 */
private suspend fun stopLiveShare(server: RideServer, trip: RideTrip) {
    // Best effort: a failed stop neither throws nor is retried.
    runCatching { server.liveShareStop(trip.id) }
}
