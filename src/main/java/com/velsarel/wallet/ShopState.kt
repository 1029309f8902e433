package com.velsarel.wallet

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Shopping-cart state with per-store checkout choices and the shop navigation path. */
class ShopState(
    val api: Api,
    phone: String,
) {
    var cart by mutableStateOf(ShopModel.Cart(emptyList()))

    /** Checkout choices per store, keyed by store id. */
    val choices = mutableStateMapOf<Int, ShopModel.Choice>()
    val path = mutableStateListOf<ShopRoute>()

    /**
     * Keeps digits only: "+254 712 345" becomes "254712345".
     */
    private val myPhone = phone.filter(Char::isDigit)

    /**
     * A choice not yet stored is rebuilt on each call. Delivery defaults on only when the store
     * has no pickup and has a delivery fee.
     */
    fun choice(store: ShopModel.CartStore) =
        choices[store.storeId]
            ?: ShopModel.Choice(delivery = !store.pickup && store.deliveryFee != null, phone = myPhone)

    fun total(store: ShopModel.CartStore) = ShopModel.total(store, choice(store))

    suspend fun loadCart() = apply(shopCart(api))

    suspend fun add(variant: Int, qty: Int) = apply(addToCart(api, variant, qty))

    suspend fun setQty(variant: Int, qty: Int) = apply(setCartQty(api, variant, qty))

    private fun apply(fresh: ShopModel.Cart) {
        // Read before the cart is replaced. A store new to the cart maps to null here, so any
        // discount it had is dropped.
        val previous = cart.stores.associate { it.storeId to it.itemsTotal }
        cart = fresh
        // A discount checked against an older store total is dropped once that total changes.
        fresh.stores.forEach { store ->
            val choice = choices[store.storeId] ?: return@forEach
            if (choice.discount != null && previous[store.storeId] != store.itemsTotal) {
                choices[store.storeId] = choice.copy(discount = null)
            }
        }
    }

    /** Checks the store's code and stores the discount, or clears the discount when the code is blank. */
    suspend fun checkCode(store: ShopModel.CartStore) {
        val choice = choice(store)
        // " save10 " is checked and stored as "SAVE10".
        val code = choice.code.trim().uppercase()
        if (code.isEmpty()) {
            // A blank code clears only the discount; the stored code text stays as typed.
            choices[store.storeId] = choice.copy(discount = null)
            return
        }
        val discount = checkDiscount(api, store.storeId, code)
        choices[store.storeId] = choice.copy(code = code, discount = discount)
    }
}
