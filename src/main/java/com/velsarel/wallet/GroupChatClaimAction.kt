/*
 * Claims a red packet from a circle's group chat. Invoking it marks p.id as in flight, clears any
 * old error and notice, and launches the API claim in scope. On success the notice shows the
 * amount in the packet's currency and the store refreshes; on failure the error takes the
 * exception message.
 */
package com.velsarel.wallet

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class GroupChatClaimAction(
    private val p: GroupMessage.Packet,
    private val scope: CoroutineScope,
    private val claiming: MutableState<String?>,
    private val error: MutableState<String?>,
    private val notice: MutableState<String?>,
    private val store: Store,
    private final val circle: Circle,
    private final val tick: MutableIntState
) : Function0<Unit> {
  override operator fun invoke() {
    // Lets the UI tell which packet is being claimed while the request runs.
    claiming.value = p.id
    error.value = null
    notice.value = null
    // Claims the packet, reports the outcome, then clears the claim marker and bumps the tick.
    scope.launch {
      runCatching { store.api.claimRedPacket(circle.id, p.id) }
        .onSuccess { amount ->
          notice.value = Sw.t("%s is in your wallet.", Pesa.money(amount, p.currency))
          store.refresh()
        }
        .onFailure { e -> error.value = e.message }
      // Reached after either outcome of the claim is handled; bumping tick gives readers of it a
      // changed value to recompose on.
      claiming.value = null
      tick.intValue = tick.intValue + 1
    }
  }
}
