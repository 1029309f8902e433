package com.velsarel.wallet

// The modes a payment can be made in.
enum class PayKind(val title: String) {
    /**
     * Each constant carries a capitalised title, and `values()` keeps this declaration order.
     */
    SEND("Send"),
    REQUEST("Request"),
    SPLIT("Split"),
}
