package com.velsarel.wallet

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ShopCartLineMinusAction(
    private val line: ShopModel.CartLine,
    private val scope: CoroutineScope,
    private val busy: MutableState<Any?>,
    private val shop: ShopState,
    private val error: MutableState<Any?>
) : () -> Any? {
    /**
     * Each invoke forwards the line, scope, states and shop captured at construction to
     * cartLineMinus.
     */
    override fun invoke(): Any? = cartLineMinus(line, scope, busy, shop, error)
}
