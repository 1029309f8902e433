/*
 * Small helpers read and write Compose state, and disputeThreadAct uses them to keep a busy flag
 * true while one suspend action runs in the given scope.
 */
package com.velsarel.wallet

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

private fun disputeThreadLambda204(it: MutableState<String>): String = it.value

private fun disputeThreadLambda207(it: MutableState<Boolean>): Boolean = it.value

private fun disputeThreadLambda208(it: MutableState<Boolean>, next: Boolean) {
    it.value = next
}

// Sets busy, runs the action and calls onSettled only when it reports success; busy is cleared afterwards.
private fun disputeThreadAct(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    run: suspend (String, JSONObject) -> Boolean,
    action: String,
    body: JSONObject = JSONObject(),
    onSettled: () -> Unit = {}
) {
    // Set before launching so the flag is already true when this call returns.
    disputeThreadLambda208(busy, true)
    scope.launch {
        // A false result skips onSettled but still reaches the reset below.
        if (run(action, body)) {
            onSettled()
        }
        disputeThreadLambda208(busy, false)
    }
}
