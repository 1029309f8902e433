package com.velsarel.wallet

/** Your referral status: code, limits, friends, earnings, and the app vault balance. */
data class Referrals(
    val code: String,
    val cashBonus: Long,
    val cashThreshold: Long,
    val rideCredit: Long,
    val rideCap: Int,
    val claimDays: Int,
    val firstRidePercent: Int,
    val firstRideMax: Long,
    val driverTripReward: Long,
    val driverTripCap: Int,
    val driverWelcomeBonus: Long,
    val rideCreditBalance: Double,
    val earnedCash: Long,
    val pendingCash: Long,
    val pendingRide: Long,
    val friends: List<Friend>,
    val referredBy: String?,
    val canClaim: Boolean,
    val vaultBalance: Double,
    val welcomeEligible: Boolean?,
    val welcomeNeedsCheck: Boolean,
    val driverWelcomePaid: Boolean?,
    // your shareable referral link + its counters
    val link: String = "https://invite-links.example/i/" + code,
    val linkClicks: Int = 0,
    val linkWaiting: Int = 0,
) {
    /**
     * One entry of friends. stage is plain text, so no fixed set of values is enforced here.
     * cashPaid, ridesCredited and drivesCredited track this friend's credits separately from the
     * account-wide totals above.
     */
    data class Friend(
        val name: String,
        val stage: String,
        val cashPaid: Boolean,
        val ridesCredited: Int,
        val drivesCredited: Int,
        // "rider" or "driver"; anything else is shown as a new friend.
        val role: String = "",
    )
}
