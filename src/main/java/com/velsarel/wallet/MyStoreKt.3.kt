/*
 * Drives a store scan and a product import from UI state holders, writing results back into
 * Compose MutableState values. findStore sets the busy flag, clears the error and launches a
 * coroutine that scans the trimmed URL, then fills the scan, new-row and update state. applyImport
 * takes a finished scan and the chosen rows, applies price changes one by one and then imports new
 * products in batches within one coroutine. It then stores an ImportDone summary and calls
 * onImported. The private helpers only read or write a state's value.
 */
package com.velsarel.wallet

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun readUrl(state: MutableState<String>): String = state.value

private fun readScan(state: MutableState<StoreScan?>): StoreScan? = state.value

private fun readAdds(state: MutableState<List<NewRow>>): List<NewRow> = state.value

private fun readUpdates(state: MutableState<List<ScanUpdate>>): List<ScanUpdate> = state.value

private fun setFlag(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun readPublishNumber(state: MutableState<String>): String = state.value

private fun setBusy(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun readBusy(state: MutableState<Boolean>): Boolean = state.value

private fun readProgress(state: MutableState<String>): String = state.value

private fun readError(state: MutableState<String?>): String? = state.value

private fun setCopied(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun readCopied(state: MutableState<Boolean>): Boolean = state.value

private fun setCopiedTxt(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun readCopiedTxt(state: MutableState<Boolean>): Boolean = state.value

private fun readDone(state: MutableState<ImportDone?>): ImportDone? = state.value

internal fun findStore(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    store: Store,
    account: BusinessAccount,
    url: MutableState<String>,
    scan: MutableState<StoreScan?>,
    adds: MutableState<List<NewRow>>,
    updates: MutableState<List<ScanUpdate>>,
    copied: MutableState<Boolean>,
    copiedTxt: MutableState<Boolean>,
) {
    // Busy is set and the error cleared before launching. Busy is reset after success and failure
    // alike, because runCatching catches the exception.
    setBusy(busy, true)
    error.value = null
    scope.launch {
        runCatching { store.api.scanStore(account, readUrl(url).trim()) }
            .onSuccess { s ->
                scan.value = s
                // New rows are derived from the scan's add list through ImportRules, while updates
                // are kept as returned. Both copy flags reset, so a new scan starts uncopied.
                adds.value = ImportRules.rows(s.add)
                updates.value = s.update
                setCopied(copied, false)
                setCopiedTxt(copiedTxt, false)
            }.onFailure { error.value = it.message }
        setBusy(busy, false)
    }
}

internal fun applyImport(
    changes: List<ScanUpdate>,
    picked: List<NewRow>,
    all: Int,
    publishEnabled: Boolean,
    scope: CoroutineScope,
    publishCount: MutableState<String>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    onImported: () -> Unit,
    progress: MutableState<String>,
    store: Store,
    account: BusinessAccount,
    done: MutableState<ImportDone?>,
    scan: StoreScan,
) {
    // Publishing needs both the flag and a publishPass in the scan. The count falls back to 0 when
    // the text isn't an integer, e.g. "12a".
    val publish = if (publishEnabled) {
        scan.publishPass?.let { pass -> pass to (readPublishNumber(publishCount).toIntOrNull() ?: 0) }
    } else {
        null
    }
    setBusy(busy, true)
    error.value = null
    scope.launch {
        var updated = 0
        val failed = mutableListOf<ImportResult>()
        // A failed price change is recorded as a not-ok ImportResult and the loop goes on.
        changes.forEachIndexed { i, change ->
            progress.value = Sw.t("Updating %d of %d…", i + 1, all)
            runCatching { store.api.changeProductPrice(account, change) }
                .onSuccess { updated++ }
                .onFailure { failed.add(ImportResult(change.title, false, it.message, 0)) }
        }
        val created = mutableListOf<ImportResult>()
        // New products go up in batches of 20; a failed batch stops the import.
        for (offset in picked.indices step 20) {
            // Progress shows the change count plus the batch's starting offset: with 3 changes and
            // offset 20 it shows 23 of all.
            progress.value = Sw.t("Updating %d of %d…", changes.size + offset, all)
            val result = runCatching {
                // With 45 picked rows the batches are [0,20), [20,40) and [40,45); minOf keeps the
                // last subList in bounds.
                store.api.importProducts(account, picked.subList(offset, minOf(offset + 20, picked.size)), publish)
            }
                .onSuccess { created.addAll(it) }
                .onFailure { error.value = it.message }
            if (result.isFailure) break
        }
        setBusy(busy, false)
        progress.value = ""
        // Only ok creations are counted, price-change failures are listed together with failed
        // creations, and skipped photos are summed. The summary is built even when a batch failed.
        val summary = ImportDone(
            created.count { it.ok },
            publish != null,
            updated,
            failed + created.filterNot { it.ok },
            created.sumOf { it.skippedPhotos },
        )
        done.value = summary
        // Runs after done is set, whether or not errors occurred.
        onImported()
    }
}
