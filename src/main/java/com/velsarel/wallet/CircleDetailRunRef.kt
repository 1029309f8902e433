/*
 * Wraps circleDetailSheetRun as a three-argument function taking an action name, a JSON body and a
 * Boolean flag. The scope, error, busy, store, circle and onChange captured at construction are
 * supplied on every call.
 */
package com.velsarel.wallet

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class CircleDetailRunRef(
    private val scope: CoroutineScope,
    private val error: MutableState<String?>,
    private val busy: MutableState<Boolean>,
    private val store: Store,
    private val circle: MutableState<Circle>,
    private val onChange: (Circle) -> Unit
) : Function3<String, JSONObject, Boolean, Unit> {
  override operator fun invoke(action: String, body: JSONObject, flag: Boolean): Unit {
    return circleDetailSheetRun(scope, error, busy, store, circle, onChange, action, body, flag)
  }
}
