/*
 * Plain value holding a route id, its two endpoints and the travel mode.
 */
package com.velsarel.wallet

data class TravelRoute(
    val id: String,
    val from: String,
    val to: String,
    val mode: String
)
