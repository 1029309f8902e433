/*
 * Renders one message of a group chat list, picked from items by index. Own messages sit at the
 * end of the row, and others sit at the start under the sender's name. A message with a packet
 * becomes a PacketCard with a claim action; any other message becomes a rounded bubble with its
 * text and time. The shared claiming, error, notice and tick states are handed to that claim
 * action, so claim results reach whoever owns those states.
 */
package com.velsarel.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class GroupChatItemContent(
    private val items: List<GroupMessage>,
    private val coroutineScope: kotlinx.coroutines.CoroutineScope,
    private val store: Store,
    private val circle: Circle,
    private val claiming: MutableState<String?>,
    private val error: MutableState<String?>,
    private val notice: MutableState<String?>,
    private val tick: MutableIntState,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // index must lie within items, or the list access throws IndexOutOfBoundsException.
        val message = items[index]
        Row(Modifier.fillMaxWidth(), horizontalArrangement = if (message.mine) Arrangement.End else Arrangement.Start, verticalAlignment = Alignment.Top) {
            Column(
                Modifier.padding(start = if (message.mine) 48.dp else 0.dp, end = if (message.mine) 0.dp else 48.dp),
                verticalArrangement = Arrangement.spacedBy(3.dp),
                horizontalAlignment = if (message.mine) Alignment.End else Alignment.Start,
            ) {
                if (!message.mine) T(message.name, 12, FontWeight.SemiBold, K.secondary)
                val packet = message.packet
                if (packet != null) {
                    PacketCard(
                        p = packet,
                        mine = message.mine,
                        claiming = claiming.value,
                        onClaim = remember(packet, coroutineScope, store, circle) {
                            GroupChatClaimAction(packet, coroutineScope, claiming, error, notice, store, circle, tick)
                        },
                    )
                } else {
                    Column(
                        Modifier
                            .clip(RoundedCornerShape(16.dp))
                            .background(if (message.mine) K.ink else K.surface)
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        T(message.text, 15, color = if (message.mine) K.onInk else K.text)
                        // On own messages the timestamp uses the onInk colour at 75% alpha, so it
                        // stays fainter than the text above it.
                        T(clock(message.at), 12, color = if (message.mine) K.onInk.copy(alpha = 0.75f) else K.secondary)
                    }
                }
            }
        }
    }
}
