/*
 * Closed set of PIN check outcomes: success, wrong with a remaining count, locked with seconds,
 * and too many.
 */
package com.velsarel.wallet

sealed interface PinCheck {
    data object Ok : PinCheck
    data class Wrong(val left: Int) : PinCheck
    data class Locked(val seconds: Int) : PinCheck
    data object TooMany : PinCheck
}
