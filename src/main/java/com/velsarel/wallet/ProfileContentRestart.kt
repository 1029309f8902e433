/*
 * Holds the arguments of one profileContent call, so the same call can be run again with a new
 * Composer and changed value.
 */
package com.velsarel.wallet

import androidx.compose.runtime.Composer

/** R8-extracted named function for profileContent: `(c, changed) -> Unit`. */
class ProfileContentRestart(
    val store: Store,
    val session: Session?,
    val prefs: Prefs?,
    val onConfirm: () -> Unit,
    val onDismiss: () -> Unit,
    val onSelect: (String) -> Unit,
    val onChange: (String) -> Unit,
    val onSignOut: () -> Unit,
    val mode: Int,
    val flags: Int
) : Function2<Composer, Int, Unit> {
    /**
     * Passes every stored field in declared order, then the composer and the caller's changed
     * bits, to profileContent.
     */
    override fun invoke(c: Composer, changed: Int) {
        profileContent(store, session, prefs, onConfirm, onDismiss, onSelect, onChange, onSignOut, mode, flags, c, changed)
    }
}
