/*
 * Shows a seller one shop order as three cards, for status and deadlines, the itemised amounts,
 * and fulfilment and contact details, followed by the action buttons MyStoreRules allows for the
 * order. A button only stores its action in pending. The confirmation dialog then calls run,
 * except for a refund, which first opens AuthorizeDialog as a second step. Busy and error live in
 * remembered MutableState holders that are handed to orderScreenRun together with onChanged, so
 * the launched work can update what this screen shows.
 */
package com.velsarel.wallet

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

// Detail screen for one shop order: its summary cards and the actions the seller can take on it.
@Composable
internal fun OrderScreen(
    store: Store,
    account: BusinessAccount,
    order: MyShopOrder,
    back: () -> Unit,
    onChanged: (MyShopOrder) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Holds the action string picked by a button. While it is non-null the confirmation dialog is
    // shown, and confirming, dismissing or pressing Back sets it back to null.
    var pending by remember { mutableStateOf<String?>(null) }
    // Set only when "refund" is confirmed in the pending dialog, so a refund needs two
    // confirmations before run is called.
    var confirmRefund by remember { mutableStateOf(false) }
    // The holder itself is kept, not only the delegate, because orderScreenRun receives busyState
    // and errorState to write into. The delegated busy and error read the same state.
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val errorState = remember { mutableStateOf<String?>(null) }
    val error by errorState
    // Clears any earlier error and sets busy before launching (orderScreenRun); a failure shows
    // its message.
    fun run(action: String) = orderScreenRun(order, scope, busyState, errorState, onChanged, store, account, action)
    // An action waiting for the seller's confirmation.
    pending?.let { action ->
        AlertDialog(
            onDismissRequest = { pending = null },
            confirmButton = {
                TextButton(onClick = {
                    pending = null
                    if (action == "refund") confirmRefund = true
                    else run(action)
                }) { Text(StoreText.action(action)) }
            },
            dismissButton = { TextButton(onClick = { pending = null }) { Text(Sw.t("Back")) } },
            title = { Text(StoreText.action(action)) },
            text = { Text(StoreText.effect(action, order.money(order.left))) },
        )
    }
    // The title uses order.left, the same amount shown on the refund button and in the first
    // dialog's effect text.
    if (confirmRefund) {
        AuthorizeDialog(
            title = Sw.t("Refund %s", order.money(order.left)),
            onDismiss = { confirmRefund = false },
            onAuthorize = {
                confirmRefund = false
                run("refund")
            },
        )
    }
    SheetFrame(Sw.t("Order #%d", order.id), "Back" to back, background = k.background) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Column(
                Modifier.fillMaxWidth().kitCard().padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                T(StoreText.status(order.status), 13, FontWeight.SemiBold, k.inkFaint)
                Headline(order.customer, 24)
                // The answer-by line can appear only while status is "pending". For any other
                // status, takeIf passes null, and the line is drawn only when whenText returns
                // non-null.
                StoreText.whenText(order.answerBy.takeIf { order.status == "pending" })?.let {
                    T(
                        Sw.t(
                            "Accept or decline by %s, or it's cancelled and the buyer gets their money back.",
                            it,
                        ),
                        13,
                        color = Palette.orange,
                    )
                }
                // Unlike the deadline above, the release date is not limited to any status. It
                // appears whenever whenText returns a value for releaseAt.
                StoreText.whenText(order.releaseAt)?.let {
                    T(
                        Sw.t("Comes to your balance on %s unless the buyer reports a problem.", it),
                        13,
                        color = k.inkFaint,
                    )
                }
                // Drawn only when the order carries a problem text.
                order.problem?.let { T(Sw.t("Buyer's problem") + ": " + it, 13, color = Palette.orange) }
            }
            Column(
                Modifier.fillMaxWidth().kitCard().padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Options are appended after a middle dot only when non-empty. For example, qty 2,
                // title "Tea" and options "large" gives "2× Tea · large".
                order.lines.forEach {
                    val options = if (it.options.isNotEmpty()) " · ${it.options}" else ""
                    SummaryRow("${it.qty}× ${it.title}$options", order.money(it.lineTotal))
                }
                Hairline()
                // The delivery and discount rows appear only for positive amounts. Discount and
                // refund are shown with a minus sign before the formatted money.
                if (order.deliveryFee > 0) {
                    SummaryRow(Sw.t("Delivery"), order.money(order.deliveryFee))
                }
                if (order.discount > 0) {
                    SummaryRow(Sw.t("Discount"), "−${order.money(order.discount)}")
                }
                SummaryRow(Sw.t("Total"), order.money(order.total), true)
                // The refund row sits below Total, so the total shown is not reduced by earlier
                // refunds.
                if (order.refunded > 0) {
                    SummaryRow(Sw.t("Refunded"), "−${order.money(order.refunded)}")
                }
            }
            Column(
                Modifier.fillMaxWidth().kitCard().padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Any method other than "pickup" is treated as delivery. A null address leaves the
                // text after "Deliver to: " empty.
                T(
                    if (order.method == "pickup") Sw.t("Pickup at your shop")
                    else Sw.t("Deliver to") + ": " + order.address.orEmpty(),
                    14,
                )
                // A plus is put before the stored phone for both the label and the tel: URI. The
                // 44dp minimum height keeps the tap area usable.
                order.phone?.let {
                    T(
                        Sw.t("Call %s", "+$it"),
                        14,
                        FontWeight.SemiBold,
                        modifier = Modifier
                            .heightIn(min = 44.dp)
                            .press(role = Role.Button) {
                                // runCatching drops any failure to start the dial screen, such as
                                // no app handling ACTION_DIAL, so the tap then does nothing.
                                runCatching { context.startActivity(
                                    Intent(
                                        Intent.ACTION_DIAL,
                                        Uri.parse("tel:+$it"),
                                    ),
                                ) }
                            }
                            .padding(vertical = 12.dp),
                    )
                }
                if (order.note.isNotEmpty()) {
                    T(Sw.t("Note") + ": “" + order.note + "”", 13, color = k.inkFaint)
                }
            }
            // The message written into errorState by orderScreenRun after a failed action.
            error?.let {
                T(it, 13, color = k.negative)
            }
            val actions = MyStoreRules.actions(order.status, order.method, order.total, order.refunded)
            // The order of the list returned by MyStoreRules decides which action, if any, gets
            // the filled button.
            actions.forEachIndexed { index, action ->
                val label = if (action == "refund") Sw.t("Refund %s", order.money(order.left)) else StoreText.action(action)
                // The first action gets the filled button unless it cancels or refunds.
                if (index == 0 && action != "cancel" && action != "refund") {
                    // While busy, the filled button is disabled and relabelled. The outline
                    // buttons below stay enabled but ignore taps until busy clears.
                    PrimaryPill(if (busy) "Saving…" else label, !busy) { pending = action }
                } else {
                    OutlinePill(label) {
                        if (!busy) pending = action
                    }
                }
            }
            // Shown only for completed orders that are not yet fully refunded, where the single
            // refund button covers only the whole remaining amount.
            if (order.status == "completed" && order.refunded < order.total) {
                T("To refund part of an order, use merchants.example.", 12, color = k.inkFaint)
            }
        }
    }
}
