/*
 * Bundles an ordered PickupLeg list, a minute total and a roads flag. The total is stored, not
 * summed here.
 */
package com.velsarel.wallet

data class PickupPlan(val order: List<PickupLeg>, val totalMinutes: Int, val roads: Boolean)
