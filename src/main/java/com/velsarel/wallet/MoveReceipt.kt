package com.velsarel.wallet

// Receipt of a money move: title, amount and label/value rows
data class MoveReceipt(val title: String, val amount: String, val rows: List<Pair<String, String>>)
