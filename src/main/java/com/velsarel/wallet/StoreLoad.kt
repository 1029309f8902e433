/*
 * Sealed outcomes of loading a store; only Ready carries the MyShopStore, with nullable figures
 * and a product count.
 */
package com.velsarel.wallet

sealed interface StoreLoad {
    data object Loading : StoreLoad
    data class Failed(val e: String) : StoreLoad
    data object Off : StoreLoad
    data object None : StoreLoad
    data class Ready(val s: MyShopStore, val toHandle: Int?, val month: Double?, val products: Int) : StoreLoad
}
