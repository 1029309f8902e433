package com.velsarel.wallet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

// Label of the order action button: cancel, or confirm the payment.
@Composable
internal fun RowScope.ShopOrderActionLabel(kind: String, order: ShopModel.Order) {
    // Any kind but "cancel" is treated as pay; only cancel gets the negative colour.
    val label = if (kind == "cancel") Sw.t("Cancel order")
    else Sw.t("Yes, pay %s", order.storeName)
    T(label, 15, FontWeight.SemiBold, if (kind == "cancel") k.negative else k.text)
}
