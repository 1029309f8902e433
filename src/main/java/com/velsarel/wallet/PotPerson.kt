package com.velsarel.wallet

/** One person who's put in. */
data class PotPerson(val name: String, val amount: Double?)
