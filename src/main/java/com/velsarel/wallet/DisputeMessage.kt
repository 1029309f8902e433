/*
 * Holds one dispute message as three immutable strings: by, text and at.
 */
package com.velsarel.wallet

data class DisputeMessage(val by: String, val text: String, val at: String)
