/*
 * Shows the contents of a document safe sheet. Nothing but a lock prompt appears until an
 * authorization callback sets unlocked. After that it shows the intro, add and share buttons, any
 * error, the document list and the links already shared. Every piece of state is a holder passed
 * in by the caller, and this code only reads those holders or assigns to them. Cancelling a link
 * runs on the given coroutine scope. It calls the store's API and bumps the reload counter.
 */
package com.velsarel.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Security
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Opening a form, the viewer or the remove prompt only sets view, viewing or removing here, and
 * whoever observes those holders reacts to them.
 */
@Composable
internal fun ColumnScope.IdSafeSheetContent(
    unlocked: MutableState<Boolean>,
    view: MutableState<String>,
    docs: MutableState<List<SafeDoc>>,
    error: MutableState<String?>,
    loaded: MutableState<Boolean>,
    viewing: MutableState<SafeDoc?>,
    removing: MutableState<SafeDoc?>,
    shares: MutableState<List<SafeShare>>,
    scope: CoroutineScope,
    store: Store,
    reload: MutableIntState,
) {
    Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
                    // The return@Column leaves the outer Column lambda early, so nothing below the
                    // lock prompt is composed while the safe is locked.
                    if (!unlocked.value) {
                        Column(
                            Modifier.fillMaxWidth().padding(top = 40.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(14.dp),
                        ) {
                            StickerIcon(Icons.Outlined.Security, Palette.indigo, size = 72)
                            T("Your documents are locked", size = 18, weight = FontWeight.Bold)
                            // Setting unlocked to true recomposes the sheet, and the full content
                            // then replaces this prompt.
                            Authorize { unlocked.value = true }
                        }
                        return@Column
                    }
                    T(
                        "Keep your passport, NIDA and other papers in one place. Share them with a bank, landlord or office through a link that expires.",
                        size = 15, color = K.secondary,
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        OutlinePill("Add a document", modifier = Modifier.weight(1f)) { view.value = "add" }
                        // With an empty list the Share pill is disabled, so the share view cannot
                        // be opened with no documents to send.
                        PrimaryPill("Share", enabled = docs.value.isNotEmpty(), modifier = Modifier.weight(1f)) {
                            view.value = "share"
                        }
                    }
                    // Any non-null message appears above the list, whether the list is loading,
                    // empty or filled.
                    error.value?.let { T(it, size = 14, weight = FontWeight.SemiBold, color = K.negative) }
                    when {
                        // The when branches are checked in order, so an empty list shows the
                        // spinner until loaded is true, and only then the empty-safe text.
                        !loaded.value ->
                            CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally).padding(top = 24.dp), color = K.ink)
                        docs.value.isEmpty() ->
                            T(
                                "Your safe is empty. Add your passport or NIDA to start.",
                                size = 15, color = K.secondary, align = TextAlign.Center,
                                modifier = Modifier.fillMaxWidth().padding(top = 24.dp),
                            )
                        else -> docs.value.forEach { doc ->
                            DocRow(doc, { viewing.value = doc }, { removing.value = doc })
                        }
                    }
                    if (shares.value.isNotEmpty()) {
                        T("Links you shared", size = 13, weight = FontWeight.SemiBold, color = K.secondary, modifier = Modifier.padding(top = 8.dp))
                        shares.value.forEach { sh ->
                            Column(
                                Modifier.fillMaxWidth().kitCard().padding(14.dp),
                                verticalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                Row(verticalAlignment = Alignment.Top) {
                                    T(sh.recipient, size = 15, weight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                                    // A live link shows "Live" even if revoked is also set. A link
                                    // with live false and revoked true shows "Cancelled", and one
                                    // with both false shows "Expired".
                                    val status = when {
                                        sh.live -> "Live"
                                        sh.revoked -> "Cancelled"
                                        else -> "Expired"
                                    }
                                    T(status, size = 12, weight = FontWeight.SemiBold, color = if (sh.live) K.text else K.secondary)
                                }
                                T(
                                    Sw.t("%d documents · opened %d times · until %s", sh.docCount, sh.opens, BookingTime.parse(sh.expiresAt)?.let(BookingTime::dayLabel) ?: sh.expiresAt),
                                    size = 13, color = K.secondary,
                                )
                                // Only live links get a cancel button. The revoke runs in the
                                // launched coroutine rather than in composition.
                                if (sh.live) OutlinePill("Cancel link") { scope.launch { cancelShareLink(store, sh, reload, error) } }
                            }
                        }
                    }
                }
}

/** Revokes [share]; the reload then shows it as cancelled. A failure shows in [error]. */
private suspend fun cancelShareLink(store: Store, share: SafeShare, reload: MutableIntState, error: MutableState<String?>) {
    // The reload counter rises only after the revoke returns. On an exception, error takes the
    // exception's message, which is null if it has none, and the counter stays as it was.
    try { store.api.revokeSafeShare(share.id); reload.intValue++ } catch (e: Exception) { error.value = e.message }
}
