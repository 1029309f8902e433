package com.velsarel.wallet

/** Price in cents shown as TZS; zero or missing reads Free. */
object RidePrice {
    /**
     * Negative amounts also read Free; 150000 cents is passed as 1500.0.
     */
    fun label(cents: Int?): String =
        if (cents != null && cents > 0) Pesa.money(cents / 100.0, "TZS", showCents = false) else "Free"
}
