/*
 * Describes one seat by its number and whether it is taken.
 */
package com.velsarel.wallet

data class Seat(val number: String, val taken: Boolean)
