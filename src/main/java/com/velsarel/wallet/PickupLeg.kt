/*
 * Pairs an id with a whole number of minutes, and PickupPlan keeps an ordered list of these.
 */
package com.velsarel.wallet

data class PickupLeg(val id: String, val minutes: Int)
