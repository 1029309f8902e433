package com.velsarel.wallet

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Captures the state holders rather than their values, so each call sees the current phone,
 * notOnVelsaRel and inviteCode.
 */
internal class CircleDetailInviteRef(
    private val scope: CoroutineScope,
    private val phone: MutableState<String>,
    private val notOnVelsaRel: MutableState<String?>,
    private val error: MutableState<String?>,
    private val busy: MutableState<Boolean>,
    private val store: Store,
    private val onChange: (Circle) -> Unit,
    private val circle: MutableState<Circle>,
    private final val inviteCode: MutableState<String?>
) : Function0<Unit> {
  override operator fun invoke(): Unit {
    return circleDetailSheetInvite(scope, phone, notOnVelsaRel, error, busy, store, onChange, circle, inviteCode)
  }
}
