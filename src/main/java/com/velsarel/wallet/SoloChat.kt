package com.velsarel.wallet

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The chat thread for one focused personal agent: the transcript, the page
 * cursor, its open tasks, and any per-message send errors.
 * [clear] drops every field and advances [epoch], so anything launched before
 * the wipe finds itself stale ([ifCurrent]) and can end quietly.
 */
class SoloChat {
    /** Bumped by [clear]; a result read under an older [epoch] no longer matters. */
    var epoch = 0
        private set

    /**
     * Null means not loaded yet, which differs from an empty list.
     */
    var thread by mutableStateOf<List<SoloMessage>?>(null)
    var next by mutableStateOf<String?>(null)
    var tasks by mutableStateOf<List<SoloTask>>(emptyList())
    var error by mutableStateOf<String?>(null)
    var sendErrors by mutableStateOf<Map<String, String>>(emptyMap())

    fun clear() {
        // Bumping the epoch first makes every snapshot taken before this wipe fail ifCurrent.
        epoch++
        thread = null
        next = null
        tasks = emptyList()
        error = null
        sendErrors = emptyMap()
    }

    /** Run [apply] only while [since] is still current, i.e. no [clear] happened since. */
    fun ifCurrent(since: Int, apply: () -> Unit) {
        // Epoch only grows, so an older snapshot never matches again.
        if (since == epoch) apply()
    }
}
