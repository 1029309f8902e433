/*
 * Declares three constant modes, SET, CHANGE and REMOVE, with no behaviour attached.
 */
package com.velsarel.wallet

enum class PinMode { SET, CHANGE, REMOVE }
