/*
 * Shows a Cards sheet stating that card issuing is off for this account, with one row that starts
 * a help request by mail and a Close action passed in by the caller.
 */
package com.velsarel.wallet

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

@Composable
fun CardsSheet(close: () -> Unit) {
    // The context is read here during composition because the press lambda runs later, outside
    // composition, where LocalContext.current cannot be read.
    val ctx = LocalContext.current
    // The caller's close callback goes to the sheet unchanged, so the caller decides what
    // dismissing does.
    SheetFrame("Cards", action = "Close" to close) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            T("Card issuing isn't enabled on this account.", 15, color = k.secondary, modifier = Modifier.fillMaxWidth().kitCard().padding(18.dp))
            // Opens the mail app with a pre-filled support request; without one, nothing happens
            Row(Modifier.fillMaxWidth().kitCard().press(Sw.t("Get help with the card")) { runCatching { ctx.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@wallet.example?subject=Card%20help"))) } }.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the label all leftover width, pushing the chevron to the
                // trailing edge; its null content description keeps it out of accessibility
                // announcements.
                T("Get help with the card", 15, modifier = Modifier.weight(1f)); Icon(Ic.chevronRight, null, tint = k.secondary)
            }
        }
    }
}
