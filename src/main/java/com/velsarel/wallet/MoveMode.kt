/*
 * Lists the kinds of money move, each with a display title.
 */
package com.velsarel.wallet

enum class MoveMode(val title: String) { TRANSFER("Transfer"), WITHDRAW("Withdraw"), CONVERT("Convert"), DEPOSIT("Add funds") }
