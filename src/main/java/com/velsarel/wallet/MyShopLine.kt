package com.velsarel.wallet

// One priced line of a shop order
data class MyShopLine(val title: String, val options: String, val qty: Int, val lineTotal: Double)
