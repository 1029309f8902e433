/*
 * Holds one shop order with its amounts, delivery details and lines; money is formatted in the
 * order's own currency.
 */
package com.velsarel.wallet

data class MyShopOrder(
    val id: Long, val status: String, val currency: String,
    val total: Double, val refunded: Double, val deliveryFee: Double, val discount: Double,
    val method: String, val address: String?, val phone: String?, val note: String,
    val problem: String?, val customer: String, val answerBy: String?, val releaseAt: String?,
    val lines: List<MyShopLine>
) {
    /**
     * Recomputed on every read: total 12.5 with 2.25 refunded gives 10.25, rounded to cents.
     */
    val left get() = MyStoreRules.left(total, refunded)
    fun money(v: Double) = Pesa.money(v, currency)
}
