/*
 * Shows the identity check: a sheet that loads the check from the api, lists each required
 * document with its upload state, opens document capture for one requirement and sends the
 * documents for review, plus a row summarising the check. Store.kycCheck is the shared cache. Both
 * composables write each fresh result there, the sheet seeds its own state from it, and the row
 * reads it directly. After a capture sheet closes, the sheet refetches the check so newly uploaded
 * documents show as done.
 */
package com.velsarel.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material.icons.outlined.Badge
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.json.JSONObject

// GET api/v1/kyc: the stage, a headline and the list of documents the
// customer must provide, each with whether it's done.
suspend fun Api.kycCheck(): KycCheck = KycCheck.parse(call("GET", "api/v1/kyc"))

// POST api/v1/kyc: send the documents for review. Throws on failure so the
// sheet can show a reason.
suspend fun Api.submitKyc(): KycCheck = KycCheck.parse(
    call("POST", "api/v1/kyc", body = JSONObject())
)

@Composable
fun IdentityCheckSheet(store: Store, close: () -> Unit) {
    // Click handlers can't suspend, so submission runs in this composition-bound scope, and
    // leaving the sheet cancels a pending request.
    val scope = rememberCoroutineScope()
    // Seeded from the cache so an earlier result shows at once while the refetch runs; null means
    // nothing has loaded yet.
    var check by remember { mutableStateOf(store.kycCheck) }
    // Non-null while capture is open for that requirement, which then replaces the whole sheet.
    var uploading by remember { mutableStateOf<KycRequirement?>(null) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Exists only to key the LaunchedEffect below; each increment restarts the fetch.
    var reload by remember { mutableStateOf(0) }

    // Runs on first composition and again whenever reload changes. On failure the previous check
    // stays, so the document list remains visible with the error beneath it.
    LaunchedEffect(reload) {
        try {
            val fresh = store.api.kycCheck()
            store.kycCheck = fresh
            check = fresh
            error = null
        } catch (e: Exception) {
            // Load failures always show this fixed text, while submit failures show the
            // exception's own message.
            error = Sw.t("Couldn't load your identity check. Pull to try again.")
        }
    }

    // Document capture, scoped to the kinds this requirement accepts.
    uploading?.let { req ->
        val kinds = SafeKind.entries.filter { it.id in req.kinds }
        // The callback clears uploading, which brings this sheet back, and bumps reload so the
        // check is fetched again.
        SafeAddSheet(store, kinds) { uploading = null; reload++ }
        // The remember calls above run before this return, so check, error and reload keep their
        // values while capture is showing.
        return
    }

    SheetFrame(
        "Identity check", trailing = "Done" to close
    ) {
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            val c = check
            // With no check but an error, the only thing shown is the error line at the bottom.
            if (c == null) {
                if (error == null) {
                    T("Checking…", 14, color = K.secondary)
                }
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    T(c.title, 17, FontWeight.SemiBold)
                    T(c.detail, 14, color = K.secondary)
                }
                // Every document the check needs, uploaded or not.
                SectionLabel("Documents")
                for (item in c.required) {
                    Row(
                        modifier = Modifier.fillMaxWidth().kitCard(12.dp)
                            .padding(horizontal = 16.dp, vertical = 12.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            if (item.done) Icons.Filled.CheckCircle else Icons.Filled.RadioButtonUnchecked,
                            null,
                            Modifier.size(22.dp),
                            tint = if (item.done) Palette.green else K.secondary
                        )
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            T(item.title, 15, FontWeight.SemiBold)
                            T(
                                if (item.done) "Uploaded" else "Missing",
                                13,
                                color = if (item.done) K.secondary else K.negative
                            )
                        }
                        // Upload and Replace buttons appear only when the customer has something
                        // to do; otherwise the list is read-only.
                        if (c.needsCustomer) {
                            OutlinePill(
                                if (item.done) "Replace" else "Upload",
                                Modifier.weight(0.6f)
                            ) { uploading = item }
                        }
                    }
                }
                T(
                    "Stored encrypted in your ID Safe. Only Acme Wallet's verification team opens them for this check.",
                    12,
                    color = K.secondary
                )
                // The only action that sends the documents for review.
                if (c.needsCustomer) {
                    // Enabled only when the server says the check can be submitted and no request
                    // is in flight, which blocks a double submission.
                    PrimaryPill(
                        if (busy) "Sending…" else "Send for review",
                        enabled = c.canSubmit && !busy
                    ) {
                        scope.launch {
                            // Clears any earlier message so it isn't shown while the new request
                            // runs.
                            busy = true; error = null
                            try {
                                // The response replaces both the cache and the local state, so the
                                // title, detail and buttons reflect the new stage.
                                val fresh = store.api.submitKyc()
                                store.kycCheck = fresh
                                check = fresh
                            } catch (e: Exception) {
                                // If the exception has no message, error becomes null and no text
                                // is shown.
                                error = e.message
                            } finally {
                                // Runs on success and failure alike, so the button always becomes
                                // usable again.
                                busy = false
                            }
                        }
                    }
                    if (!c.canSubmit) {
                        T(
                            "Add every document above first.",
                            12,
                            color = K.secondary
                        )
                    }
                }
            }
            // Shown below whatever is above it, whether that is the loading text or the loaded
            // document list.
            error?.let { T(it, 14, color = K.negative) }
        }
    }
}

// Row summarising the identity check; refreshes the status when first shown.
@Composable
fun IdentityCheckRow(store: Store, onOpen: () -> Unit) {
    // Keyed on Unit, so it fetches once each time the row enters composition. Failures are ignored
    // and the cached value stays.
    LaunchedEffect(Unit) {
        runCatching { store.api.kycCheck() }.getOrNull()?.let { store.kycCheck = it }
    }
    val kyc = store.kycCheck
    Row(
        modifier = Modifier.fillMaxWidth()
            .padding(top = 12.dp)
            .heightIn(min = 56.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(if (kyc?.stage == "approved") V29.notice else V29.card)
            .press(Sw.t("Identity check"), onClick = onOpen)
            .padding(horizontal = 18.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(Icons.Outlined.Badge, null, Modifier.size(20.dp), tint = K.text)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            T("Identity check", 15, FontWeight.SemiBold)
            T(
                when {
                    // Nothing cached yet and nothing fetched, so a placeholder shows instead of
                    // the title and detail.
                    kyc == null -> "Checking…"
                    else -> "${Sw.t(kyc.title)} · ${kyc.detail}"
                },
                13,
                color = if (kyc?.needsCustomer == true) K.negative else K.secondary
            )
        }
        Icon(Icons.Filled.ChevronRight, null, Modifier.size(18.dp), tint = K.secondary)
    }
}
