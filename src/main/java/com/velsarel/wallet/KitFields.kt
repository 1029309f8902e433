/*
 * Builds the kit's form fields on Compose's BasicTextField. InputBox draws the rounded editor with
 * its placeholder, and each labelled variant stacks a SectionLabel over its control with 8 dp
 * between them. AmountField puts a currency code and a transparent InputBox in one rounded row, so
 * they read as a single field. MenuPick keeps its own open flag, shows the chosen option's text in
 * a pressable row, and closes the menu before it reports a pick.
 */
package com.velsarel.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * The kit's text field: a rounded box in [background] with [placeholder] while empty. [lines]
 * bounds how many lines it grows to (one line unless given), [height] is its least height, and
 * [contentDesc] names the field for screen readers when no label is read out with it.
 */
@Composable
fun InputBox(
    value: String,
    onChange: (String) -> Unit,
    placeholder: String,
    keyboard: KeyboardType = KeyboardType.Text,
    size: Int = 16,
    radius: Dp = 12.dp,
    height: Dp = 48.dp,
    contentDesc: String? = null,
    modifier: Modifier = Modifier,
    background: Color = V29.field,
    lines: IntRange = 1..1,
) {
    // A range ending at 1 or less makes a single-line field. For 2..5 the field starts at two
    // lines and grows to five; for 0..3 it starts at one line, because minLines is raised to at
    // least 1.
    val single = lines.last <= 1
    // The description modifier is added only when contentDesc is given, and its text goes through
    // Sw.t like the visible text.
    BasicTextField(
        value, onChange,
        modifier.fillMaxWidth().heightIn(min = height).clip(RoundedCornerShape(radius)).background(background)
            .then(if (contentDesc != null) Modifier.semantics { contentDescription = Sw.t(contentDesc) } else Modifier),
        textStyle = V29.text(size, color = K.text),
        keyboardOptions = KeyboardOptions(keyboardType = keyboard),
        singleLine = single,
        maxLines = if (single) 1 else lines.last,
        minLines = if (single) 1 else lines.first.coerceAtLeast(1),
        cursorBrush = SolidColor(K.text),
        decorationBox = { inner ->
            Box(
                Modifier.heightIn(min = height).padding(horizontal = 16.dp, vertical = 12.dp),
                contentAlignment = if (single) Alignment.CenterStart else Alignment.TopStart,
            ) {
                // The placeholder is drawn under the editor only while value is empty. In a
                // single-line field it is cut to one line with an ellipsis, so it cannot make the
                // box taller.
                if (value.isEmpty()) T(placeholder, size, color = K.inkFaint, maxLines = if (single) 1 else Int.MAX_VALUE)
                // The editor itself must still be drawn here, or typed text and the cursor would
                // not show.
                inner()
            }
        },
    )
}

/** A caption over whatever control [content] draws. */
@Composable
fun Field(label: String, content: @Composable ColumnScope.() -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SectionLabel(label)
        content()
    }
}

/** A labelled field for an amount in [currency]; the digits go to [onChange] as typed. */
@Composable
fun AmountField(label: String, value: String, onChange: (String) -> Unit, currency: String = Pesa.walletCurrency) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SectionLabel(label)
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(V29.field).padding(start = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            T(currency, 20, FontWeight.SemiBold, K.secondary)
            // Decimal keyboard, 28 sp text, 16 dp corners and a 64 dp least height, with the label
            // as the screen-reader name. The weight makes it fill the row after the currency, and
            // the transparent background lets the row's field colour show through. Input is not
            // filtered here.
            InputBox(
                value, onChange, "0", KeyboardType.Decimal, 28, 16.dp, 64.dp, label,
                Modifier.weight(1f), Color.Transparent,
            )
        }
    }
}

/** A labelled one-line field, as on the sign-in and send forms. */
@Composable
fun PayField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    keyboard: KeyboardType = KeyboardType.Text,
    background: Color = V29.field,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SectionLabel(label)
        // The label also names the field for screen readers, and the size, corners and height are
        // fixed so every pay form matches.
        InputBox(value, onValueChange, placeholder, keyboard, 17, 14.dp, 52.dp, label, background = background)
    }
}

/**
 * A labelled drop-down. [options] pairs each id with the text shown for it; [value] is the chosen
 * id and [onPick] gets the id picked.
 */
@Composable
fun MenuPick(label: String, value: String, options: List<Pair<String, String>>, onPick: (String) -> Unit) {
    // The flag is remembered per call site, so each drop-down opens and closes on its own.
    var open by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SectionLabel(label)
        Box {
            // Tapping anywhere on the row opens the menu. The row's label is read out with a
            // drop-down role.
            Row(
                Modifier.fillMaxWidth().heightIn(min = 48.dp).clip(RoundedCornerShape(12.dp)).background(V29.field)
                    .press(Sw.t(label), Role.DropdownList) { open = true }.padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A value that matches no option, or an empty list, shows a blank row. If ids
                // repeat, the first match is shown.
                T(options.firstOrNull { it.first == value }?.second ?: "", 16, modifier = Modifier.weight(1f), maxLines = 1)
                Icon(Ic.chevronDown, null, Modifier.size(18.dp), tint = K.secondary)
            }
            // Placed in the same Box as the row, so the menu opens anchored to it.
            DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                // Each item closes the menu first and then passes its id, not its display text, to
                // onPick.
                options.forEach { (id, text) ->
                    DropdownMenuItem(text = { T(text, 15) }, onClick = { open = false; onPick(id) })
                }
            }
        }
    }
}
