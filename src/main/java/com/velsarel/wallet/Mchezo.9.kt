/*
 * Wraps single-value reads and writes of Compose state holders in small getter and setter
 * functions, and draws a round step button for changing a share count. StepButton keeps no state
 * of its own: the caller supplies `enabled` and `onTap`, so whatever a tap changes, and when the
 * button is disabled, is decided by the caller.
 */
package com.velsarel.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Accessors for the remembered state of RedPacketSheet.
private fun readRedPacketSheetString243(s: MutableState<String>) = s.value
private fun setRedPacketSheetString244(s: MutableState<String>, v: String) { s.value = v }
/**
 * Reading `intValue` during composition subscribes the reading composable, so it recomposes when
 * the value changes.
 */
fun readRedPacketSheetInt246(s: MutableIntState) = s.intValue
private fun setRedPacketSheetInt247(s: MutableIntState, v: Int) { s.intValue = v }
private fun readRedPacketSheetString249(s: MutableState<String>) = s.value
private fun setRedPacketSheetString250(s: MutableState<String>, v: String) { s.value = v }
private fun readRedPacketSheetBoolean252(s: MutableState<Boolean>) = s.value
/**
 * Assigning `value` schedules recomposition of composables that read this state.
 */
fun setRedPacketSheetBoolean253(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun readRedPacketSheetString255(s: MutableState<String?>) = s.value
private fun setRedPacketSheetString256(s: MutableState<String?>, v: String?) { s.value = v }
private fun readRedPacketSheetBoolean258(s: MutableState<Boolean>) = s.value
private fun setRedPacketSheetBoolean259(s: MutableState<Boolean>, v: Boolean) { s.value = v }

@Composable internal fun StepButton(sym: String, enabled: Boolean, onTap: () -> Unit) {
    // Only the exact symbol "+" gets the increase title; any other symbol, "-" included, gets the
    // decrease title.
    val title = if (sym == "+") "More shares" else "Fewer shares"
    // The modifiers clip to a circle before painting the background, so the fill is round.
    // `enabled` is passed to `press`, and when it is false the symbol is drawn at 30% alpha.
    Box(Modifier.size(48.dp).clip(CircleShape).background(K.surface).press(title, enabled = enabled, onClick = onTap),
        contentAlignment = Alignment.Center) { T(sym, 20, FontWeight.Bold, K.text.copy(alpha = if (enabled) 1f else 0.3f)) }
}
