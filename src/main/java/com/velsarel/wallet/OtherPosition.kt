package com.velsarel.wallet

/** Another party's last known position. */
data class OtherPosition(val lat: Double, val lng: Double, val secondsAgo: Int)
