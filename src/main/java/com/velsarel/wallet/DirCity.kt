package com.velsarel.wallet

/** A city in the place directory, with its coordinates. */
data class DirCity(val id: String, val name: String, val lat: Double, val lon: Double)
