package com.velsarel.wallet

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Makes anything tappable. [label] is what screen readers say for it (already translated by the
 * caller; controls that show their own text pass null); while pressed the element shrinks to
 * [scale] of its size, so 1f means no shrink.
 */
fun Modifier.press(
    label: String? = null,
    role: Role? = null,
    enabled: Boolean = true,
    scale: Float = 1f,
    onClick: () -> Unit,
): Modifier = composed {
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    val s by animateFloatAsState(if (pressed) scale else 1f, label = "press")
    this
        .graphicsLayer { scaleX = s; scaleY = s }
        .then(if (label != null) Modifier.semantics { contentDescription = label } else Modifier)
        .clickable(interaction, LocalIndication.current, enabled, label, role, onClick)
}

/** The main action of a form: a full-width pill in ink, grey while disabled. */
@Composable
fun PrimaryPill(text: String, enabled: Boolean = true, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Box(
        modifier.fillMaxWidth().heightIn(min = 52.dp).clip(CircleShape).background(if (enabled) K.ink else V29.disabled)
            .press(null, Role.Button, enabled, 0.98f, onClick).padding(horizontal = 20.dp, vertical = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        T(text, 16, FontWeight.SemiBold, if (enabled) K.onInk else V29.muted, align = TextAlign.Center)
    }
}

/** A second action: a full-width outlined pill; [color] tints the outline and the text. */
@Composable
fun OutlinePill(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    color: Color = K.text,
    onClick: () -> Unit,
) {
    val tint = if (enabled) color else color.copy(alpha = 0.4f)
    Box(
        modifier.fillMaxWidth().heightIn(min = 52.dp).clip(CircleShape).border(1.dp, tint.copy(alpha = 0.3f), CircleShape)
            .press(null, Role.Button, enabled, 0.98f, onClick).padding(horizontal = 20.dp, vertical = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        T(text, 16, FontWeight.SemiBold, tint, align = TextAlign.Center)
    }
}

/** A quiet action: text only, as tall as the other pills. */
@Composable
fun TertiaryPill(text: String, onClick: () -> Unit) {
    Box(
        Modifier.heightIn(min = 52.dp).clip(CircleShape).press(null, Role.Button, onClick = onClick).padding(horizontal = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        T(text, 15, FontWeight.SemiBold, K.secondary)
    }
}

/** A small filled pill for actions inside a row or a card. */
@Composable
fun Pill(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = K.text,
    fill: Color = V29.chip,
    onClick: () -> Unit,
) {
    Box(
        modifier.heightIn(min = 36.dp).clip(CircleShape).background(fill).press(null, Role.Button, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        T(text, 14, FontWeight.SemiBold, color)
    }
}

/** A full-width pill in the lime accent, for the one step that moves things forward. */
@Composable
fun AccentButton(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    Box(
        Modifier.fillMaxWidth().heightIn(min = 52.dp).clip(CircleShape).background(if (enabled) V29.lime else V29.disabled)
            .press(null, Role.Button, enabled, 0.98f, onClick).padding(horizontal = 20.dp, vertical = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        T(text, 16, FontWeight.SemiBold, if (enabled) V29.onLime else V29.muted, align = TextAlign.Center)
    }
}

/** A round icon button [size] dp across; [label] is read out for the icon. */
@Composable
fun CircleButton(icon: ImageVector, label: String, size: Int, onClick: () -> Unit) {
    Box(
        Modifier.size(size.dp).clip(CircleShape).background(V29.chip).press(Sw.t(label), Role.Button, scale = 0.94f, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, null, Modifier.size((size * 0.5f).dp), tint = K.text)
    }
}

/** A text action in a sheet's top bar. */
@Composable
fun BarButton(text: String, onClick: () -> Unit) {
    Box(
        Modifier.heightIn(min = 44.dp).clip(CircleShape).press(null, Role.Button, onClick = onClick).padding(horizontal = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        T(text, 15, FontWeight.SemiBold)
    }
}

/** A labelled switch; the whole row toggles it. */
@Composable
fun Toggle(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().heightIn(min = 48.dp).press(null, Role.Switch) { onChange(!checked) },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        T(label, 15, modifier = Modifier.weight(1f))
        Switch(
            checked, null,
            colors = SwitchDefaults.colors(checkedTrackColor = K.ink, checkedThumbColor = K.onInk),
        )
    }
}

/** One choice out of a few, side by side; [selected] is an index into [options]. */
@Composable
fun Segmented(options: List<String>, selected: Int, onSelect: (Int) -> Unit) {
    Row(Modifier.fillMaxWidth().clip(CircleShape).background(V29.chip).padding(4.dp)) {
        options.forEachIndexed { i, option ->
            val on = i == selected
            Box(
                Modifier.weight(1f).heightIn(min = 40.dp)
                    .clip(CircleShape).background(if (on) V29.card else Color.Transparent)
                    .press(null, Role.Tab) { onSelect(i) },
                contentAlignment = Alignment.Center,
            ) {
                T(option, 14, if (on) FontWeight.SemiBold else FontWeight.Medium, if (on) K.text else K.secondary, maxLines = 1)
            }
        }
    }
}

/** Quick amounts under an amount field; a tap puts that amount, as digits, in the field. */
@Composable
fun AmountChips(current: String, presets: List<Long>, onPick: (String) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        presets.forEach { v ->
            val on = current == v.toString()
            Pill(
                Pesa.grouped(v),
                color = if (on) K.onInk else K.text,
                fill = if (on) K.ink else V29.chip,
            ) { onPick(v.toString()) }
        }
    }
}
