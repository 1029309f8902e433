/*
 * Holds one departure's fields as read-only properties; being a data class, it gets value-based
 * equality, hashing and copy.
 */
package com.velsarel.wallet

data class Departure(
    val id: String,
    val mode: String,
    val from: String,
    val to: String,
    val operator: String,
    val departAt: String,
    val arriveAt: String,
    val price: Long,
    val currency: String,
    val seatsLeft: Int,
    val klass: String,
    val seatSelection: Boolean,
)
