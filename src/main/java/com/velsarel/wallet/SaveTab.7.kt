/*
 * Shows a sheet for making a new savings vault and sends the entered data to the store's API. The
 * page keeps a name, a digits-only target in TZS and a lock flag in remembered Compose state, and
 * the create button turns those into one createVault call. That call runs in the page's coroutine
 * scope. The busy flag disables the button while the call runs. Failures come back through a
 * callback that writes the page's error state, and success closes the sheet through the close
 * lambda it was given.
 */
package com.velsarel.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun NewVaultPage(store: Store, close: () -> Unit) {
    // Remembered state lives only while this sheet is in composition, so reopening the sheet
    // starts from an empty form.
    var name by remember { mutableStateOf("") }
    var goal by remember { mutableStateOf("") }
    var locked by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Set before the coroutine starts and cleared after it ends, so a second tap cannot send a
    // duplicate create while one is in flight.
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Recomputed on every recomposition: an empty field gives 0 and keeps the button disabled, and
    // "250000" gives 250000. The field's 12-digit cap keeps the text far below Long's range, so
    // parsing cannot overflow.
    val goalValue = goal.toLongOrNull() ?: 0L
    // Idea titles paired with the icon key a vault created from them gets.
    val ideas = listOf(
        "School fees" to "graduationcap.fill",
        "A new business" to "car.fill",
        "Something for me" to "heart.fill",
    )
    SheetFrame("New vault", "Back" to close) {
        Column(
            Modifier.padding(horizontal = 20.dp).padding(top = 8.dp, bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Column(
                Modifier.v29Card().padding(22.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Box(
                    Modifier.size(44.dp).clip(RoundedCornerShape(14.dp)).background(V29.tile),
                    contentAlignment = Alignment.Center,
                ) { Icon(Ic.save, null, Modifier.size(22.dp), V29.ink) }
                Text(
                    Sw.t("Give your next plan\na place to start."),
                    style = V29.text(28, FontWeight.SemiBold, letterSpacing = -1.2f).copy(lineHeight = 32.sp),
                    modifier = Modifier.padding(top = 18.dp),
                )
                Text(Sw.t("A name. A goal. A little at a time."), style = V29.text(15, color = V29.muted))
            }
            Column(
                Modifier.v29Card().padding(22.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(Sw.t("What are you saving for?"), style = V29.text(15, FontWeight.SemiBold))
                InputBox(
                    value = name,
                    onChange = { name = it.take(60) },
                    placeholder = Sw.t("A new beginning"),
                    radius = 14.dp,
                    contentDesc = "What are you saving for?",
                    modifier = Modifier.border(1.dp, V29.disabled, RoundedCornerShape(14.dp)),
                    background = V29.card,
                )
                Text(Sw.t("Your target"), style = V29.text(15, FontWeight.SemiBold), modifier = Modifier.padding(top = 6.dp))
                Row(
                    Modifier.fillMaxWidth().heightIn(min = 52.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .border(1.dp, V29.disabled, RoundedCornerShape(14.dp))
                        .padding(horizontal = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    Text("TZS", style = V29.text(16, color = V29.muted))
                    BasicTextField(
                        value = goal,
                        onValueChange = { goal = it.filter { ch -> ch.isDigit() }.take(12) },
                        singleLine = true,
                        textStyle = V29.text(16),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        cursorBrush = SolidColor(V29.ink),
                        modifier = Modifier.weight(1f),
                        decorationBox = { innerTextField ->
                            Box(contentAlignment = Alignment.CenterStart) {
                                // The muted "0" only shows while the field is empty. It is drawn
                                // in the same Box, under the real text field.
                                if (goal.isEmpty()) Text("0", style = V29.text(16, color = V29.muted))
                                innerTextField()
                            }
                        },
                    )
                }
                Text(Sw.t("A little inspiration"), style = V29.text(14, color = V29.muted), modifier = Modifier.padding(top = 6.dp))
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // A pill replaces the whole name with its translated title. The icon lookup at
                    // create time matches against that exact text.
                    ideas.forEach { idea ->
                        Pill(Sw.t(idea.first)) { name = Sw.t(idea.first) }
                    }
                }
                Hairline(Modifier.padding(vertical = 8.dp))
                Row(
                    Modifier.fillMaxWidth()
                        .press(Sw.t("Lock it until the goal.")) { locked = !locked }
                        .padding(vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    Icon(Ic.lock, null, Modifier.size(22.dp), V29.ink)
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(Sw.t("Lock it until the goal."), style = V29.text(15, FontWeight.SemiBold))
                        Text(Sw.t("Keep these savings set aside until you reach your target."), style = V29.text(13, color = V29.muted))
                    }
                    Box(
                        Modifier.size(22.dp).clip(RoundedCornerShape(4.dp))
                            .background(if (locked) V29.ink else Color.Transparent)
                            .border(1.5.dp, V29.muted, RoundedCornerShape(4.dp)),
                        contentAlignment = Alignment.Center,
                    ) {
                        // When locked, the box is filled with ink and shows a check in the card
                        // colour. Otherwise it stays transparent with a muted border.
                        if (locked) Icon(Ic.check, null, Modifier.size(16.dp), V29.card)
                    }
                }
                Hairline(Modifier.padding(vertical = 8.dp))
                // Shown only while non-null. Each new attempt clears it before the request starts.
                error?.let { FormError(it) }
                PrimaryPill(
                    text = if (busy) Sw.t("Creating\u2026") else Sw.t("Create vault"),
                    enabled = !busy && name.isNotBlank() && goalValue >= 1,
                    onClick = {
                        busy = true; error = null
                        val icon = ideas.firstOrNull { Sw.t(it.first) == name }?.second ?: "heart.fill"
                        scope.launch { createVault(store, icon, goalValue, name, locked, close) { error = it }; busy = false }
                    },
                )
                Text(
                    Sw.t("Creating a vault doesn't move money. Add savings from your wallet when you're ready."),
                    style = V29.text(13, color = V29.muted),
                )
            }
        }
    }
}

/**
 * Creates the vault and closes the sheet on success. Failures go to setError and leave the sheet
 * open.
 */
private suspend fun createVault(
    store: Store,
    icon: String,
    goal: Long,
    name: String,
    locked: Boolean,
    close: () -> Unit,
    setError: (String?) -> Unit,
) {
    // A refused or failed create reaches the catch, and the sheet stays open. Its message is
    // shown, or a translated fallback if it has none.
    try {
        // The API takes name, icon, goal and locked in that order, which differs from this
        // function's parameter order. Swapping arguments here would not be caught for name and
        // icon, since both are Strings. The name is sent as typed, without trimming.
        store.api.createVault(name, icon, goal, locked)
        // The Save tab reloads its vaults on this counter, so the new vault shows there.
        store.vaultsVersion++
        setError(null)
        // Reached only when the create call and the counter update both finished without throwing.
        // An exception skips this line, so the sheet stays open with the error visible.
        close()
    } catch (e: Exception) {
        // The exception's own message is preferred. The translated fallback is used only when that
        // message is null.
        setError(e.message ?: Sw.t("Couldn't create vault. Try again."))
    }
}
