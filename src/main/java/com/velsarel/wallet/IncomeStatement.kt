package com.velsarel.wallet

/** A revenue statement. */
data class IncomeStatement(
    val id: String, val currency: String,
    val months: List<Pair<String, Double>>, val payers: Int,
    val payments: Int, val average: Double, val url: String,
)
