/*
 * Wraps reads and assignments of Compose MutableState values in named top-level functions, so
 * callers can get or replace a whole value without touching .value themselves. None of these
 * functions keeps state of its own.
 */
package com.velsarel.wallet

import androidx.compose.runtime.MutableState

// Small accessors that read and write the Compose state holders used by the
// new-vault page, the vault detail sheet and the save tab.
internal fun readNewVaultText(state: MutableState<String>): String = state.value
internal fun readNewVaultLabel(state: MutableState<String>): String = state.value
internal fun readNewVaultFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeNewVaultFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun readNewVaultOption(state: MutableState<String>): String = state.value

private fun readNewVaultSwitch(state: MutableState<Boolean>): Boolean = state.value
internal fun writeNewVaultSwitch(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * The whole list is replaced through a single assignment, which is the change Compose observes and
 * reports to readers of this state.
 */
private fun setSaveTabVaults(state: MutableState<List<Vault>>, vaults: List<Vault>) {
    state.value = vaults
}
private fun setSaveTabCircles(state: MutableState<List<Circle>>, circles: List<Circle>) {
    state.value = circles
}
/**
 * Passing null is allowed and leaves the state holding no vault.
 */
private fun setVaultDetailVault(state: MutableState<Vault?>, vault: Vault?) {
    state.value = vault
}
private fun setVaultDetailText(state: MutableState<String?>, value: String?) {
    state.value = value
}
internal fun writeNewVaultText(state: MutableState<String>, value: String) {
    state.value = value
}
private fun writeNewVaultLabel(state: MutableState<String>, value: String) {
    state.value = value
}
internal fun writeNewVaultOption(state: MutableState<String>, value: String) {
    state.value = value
}
