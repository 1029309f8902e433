package com.velsarel.wallet

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Holds twelve values captured once, so every invoke passes the same states, scope, store and shop
 * to shopLambda in this fixed order.
 */
internal class ShopLambda1(
    private val p0: MutableState<Any?>,
    private val p1: CoroutineScope,
    private val p2: MutableState<Any?>,
    private val p3: MutableState<Any?>,
    private val p4: MutableState<Any?>,
    private val p5: Store,
    private val p6: List<Any?>,
    private val p7: MutableState<Any?>,
    private val p8: ShopState,
    private val p9: MutableState<Any?>,
    private val p10: MutableState<Any?>,
    private val p11: MutableState<Any?>
) : () -> Any? {
    override fun invoke(): Any? = shopLambda(p0, p1, p2, p3, p4, p5, p6, p7, p8, p9, p10, p11)
}
