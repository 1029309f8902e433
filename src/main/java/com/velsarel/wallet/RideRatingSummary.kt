/*
 * Holds a possibly null rating average, a count and a keyed distribution.
 */
package com.velsarel.wallet

data class RideRatingSummary(val average: Double?, val count: Int, val distribution: Map<String, Int>)
