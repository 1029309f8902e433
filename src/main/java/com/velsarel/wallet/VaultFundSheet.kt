/*
 * Shows one vault and lets the user move money into or out of it, or lock and unlock it. The vault
 * is loaded through the store's API whenever store.vaultsVersion changes. Any vault returned by a
 * server action is kept in result and shown instead of the loaded one. A transfer passes
 * client-side checks, then an authorize dialog, then VaultFundConfirmAction, which hands the
 * sheet's state to vaultFundSheetConfirm; that function runs the request on the sheet's scope and
 * closes the sheet on success. Lock changes go through a local helper that updates result and
 * bumps vaultsVersion without closing the sheet.
 */
package com.velsarel.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.OffsetDateTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Sheet.VaultFund: moves money between the wallet and vault [id] ([mode] 0 adds, 1 takes out, and
 * the sheet can switch between them), or, with [mode] 2, its lock settings.
 */
@Composable
fun VaultFundSheet(store: Store, id: String, mode: Int, close: () -> Unit) {
    // The vault as last loaded; it stays null when the list holds no vault with this id, which
    // leaves the sheet on its loading or error text.
    val vault = remember { mutableStateOf<Vault?>(null) }
    val result = remember { mutableStateOf<Vault?>(null) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val amountText = remember { mutableStateOf("") }
    // Starts at mode and is remembered, so later changes to the mode argument are ignored and only
    // the segmented control changes it; the lock branch tests the mode parameter itself, not this
    // state.
    val fund = remember { mutableIntStateOf(mode) }
    val choosingLock = remember { mutableStateOf(false) }
    var authorize by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Re-runs whenever vaultsVersion changes, so each successful lock, unlock or transfer loads
    // the vault list again.
    LaunchedEffect(store.vaultsVersion) {
        runCatching { store.api.vaults() }
            .onSuccess { vault.value = it.firstOrNull { v -> v.id == id } }
            .onFailure { error.value = it.message ?: it.toString() }
    }
    // A server-returned vault wins even after a reload, so the lock branch keeps showing the state
    // from its own last action.
    val v = result.value ?: vault.value
    SheetFrame(if (mode == 2) Sw.t("Lock settings") else v?.name ?: Sw.t("Your vault"), "Back" to close) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            if (v == null) {
                T(error.value ?: "Loading…", 14, color = K.secondary)
                return@Column
            }
            T(Sw.t("You've set aside %s", Pesa.money(v.saved)), 15, color = K.secondary)
            if (mode == 2) {
                T(v.lockText, 15)
                // A lock or unlock shows the vault as the server returns it; the other screens reload.
                val act: (suspend () -> Vault) -> Unit = { action ->
                    busy.value = true; error.value = null
                    scope.launch {
                        // busy is cleared after both outcomes; a failure with no message sets
                        // error to null, so no FormError appears.
                        runCatching { action() }
                            .onSuccess { result.value = it; store.vaultsVersion++ }
                            .onFailure { error.value = it.message }
                        busy.value = false
                    }
                }
                error.value?.let { FormError(it) }
                when {
                    // A locked vault offers Unlock only while isOpen() holds; otherwise the sheet
                    // shows lockText and no button.
                    v.locked -> if (v.isOpen()) PrimaryPill("Unlock", !busy.value) { act { vaultUnlockAction(store, v) } }
                    !choosingLock.value -> PrimaryPill("Lock it", !busy.value) { choosingLock.value = true }
                    // The picker: until the goal (no date), or until a date some months away.
                    else -> listOf("Until the goal" to 0L, "For 3 months" to 3L, "For 6 months" to 6L, "For a year" to 12L).forEach { (label, months) ->
                        OutlinePill(label, enabled = !busy.value) {
                            val body = JSONObject()
                            // With months 0 the body stays empty, which locks until the goal;
                            // otherwise unlock_at is the current time plus that many months,
                            // written as an ISO-8601 date-time with offset.
                            if (months > 0) body.put("unlock_at", OffsetDateTime.now().plusMonths(months).toString())
                            act { vaultLockAction(store, v, body, choosingLock) }
                        }
                    }
                }
                return@Column
            }
            // Switching direction clears any error left from the other direction.
            Segmented(listOf(Sw.t("Add money"), Sw.t("Take out")), fund.intValue) { fund.intValue = it; error.value = null }
            AmountField(if (fund.intValue == 0) "From your wallet" else "To your wallet", amountText.value, { amountText.value = it })
            // Adding offers fixed amounts; take-out chips are derived from what the vault holds.
            AmountChips(amountText.value, if (fund.intValue == 0) listOf(10_000L, 50_000L, 100_000L) else Vault.takeOutChips(v.saved)) { amountText.value = it }
            error.value?.let { FormError(it) }
            // Null when the text is not a positive amount, which also keeps the button below
            // disabled and makes the title show a zero amount.
            val value = positiveAmount(amountText.value)?.toLong()
            val title = if (fund.intValue == 0) Sw.t("Add %s", Pesa.money(value?.toDouble() ?: 0.0)) else Sw.t("Take out %s", Pesa.money(value?.toDouble() ?: 0.0))
            PrimaryPill(if (busy.value) Sw.t("Moving…") else title, value != null && !busy.value) {
                val amount = value ?: return@PrimaryPill
                // The same checks the server makes: the wallet's balance for an add; for a take-out,
                // the lock, then what the vault holds.
                error.value = when {
                    // Example: with 40,000 available, adding 50,000 stops here with the balance
                    // message and no dialog opens.
                    fund.intValue == 0 && amount > store.available -> Sw.t("Not enough balance. Available: %s", Pesa.money(store.available))
                    fund.intValue != 0 && !v.isOpen() -> v.lockText
                    fund.intValue != 0 && amount > v.saved -> Sw.t("Only %s is in this vault.", Pesa.money(v.saved))
                    else -> null
                }
                // The authorize dialog opens only when none of the checks above failed.
                authorize = error.value == null
            }
            if (authorize && value != null) {
                AuthorizeDialog(title, onDismiss = { authorize = false }) {
                    // Cleared first so the dialog is dismissed before the transfer starts.
                    authorize = false
                    // fund is passed as the mode, so the request uses the direction currently
                    // selected in the segmented control.
                    VaultFundConfirmAction(busy, store, v, value, fund, scope, error, amountText, close, result)()
                }
            }
        }
    }
}

/** Runs the add or take-out; on success the balance and the vaults reload and the sheet closes. */
fun vaultFundSheetConfirm(
    busy: MutableState<Boolean>,
    store: Store,
    v: Vault,
    value: Long,
    mode: MutableIntState,
    scope: CoroutineScope,
    error: MutableState<String?>,
    amountText: MutableState<String>,
    close: () -> Unit,
    result: MutableState<Vault?>,
) {
    // busy disables the pills while the request runs; it is cleared at the end of the coroutine on
    // success as well as on failure.
    busy.value = true
    error.value = null
    scope.launch {
        runCatching { vaultFundSheetAction(store, v, value, mode) }
            .onSuccess {
                result.value = it
                amountText.value = ""
                // Bumping the version re-runs the vault load keyed on it; the balance refresh
                // completes before the sheet closes.
                store.vaultsVersion++
                store.refresh()
                close()
            }
            .onFailure { error.value = it.message }
        busy.value = false
    }
}
