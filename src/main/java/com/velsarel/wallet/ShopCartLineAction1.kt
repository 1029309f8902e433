package com.velsarel.wallet

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ShopCartLineAction1(
    private val p0: ShopModel.CartLine,
    private val p1: CoroutineScope,
    private val p2: MutableState<Any?>,
    private val p3: ShopState,
    private val p4: MutableState<Any?>
) : () -> Any? {
    /**
     * Each invoke forwards the line, scope, states and shop captured at construction to
     * cartLineAction1.
     */
    override fun invoke(): Any? = cartLineAction1(p0, p1, p2, p3, p4)
}
