package com.velsarel.wallet

/** The flows that open a wallet-owned sheet, each keyed by its wire string. */
enum class SoloFlow(val wire: String) {
    /**
     * Wire strings must match exactly; of() returns null for any other casing.
     */
    SEND("send"),
    REQUEST("request"),
    PAY_BILL("pay_bill"),
    AIRTIME("airtime"),
    RIDE_BOOK("ride_book"),
    MARKET_PRODUCT("market_product"),
    DIRECTORY_PLACE("directory_place"),
    ADD_MONEY("add_money");

    /**
     * A null input also yields null.
     */
    companion object {
        /** `null` for an unrecognised string. */
        fun of(s: String?): SoloFlow? = entries.find { it.wire == s }
    }
}
