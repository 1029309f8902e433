/*
 * Five fixed booking states, from OPEN to FULL, plus OWN_TRIP.
 */
package com.velsarel.wallet

enum class RideBooking { OPEN, PENDING, CONFIRMED, FULL, OWN_TRIP }
