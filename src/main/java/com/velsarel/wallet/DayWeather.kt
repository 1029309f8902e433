package com.velsarel.wallet

/** One day of the forecast: low and high in °C and the chance of rain in percent (0–100). */
data class DayWeather(val minC: Double, val maxC: Double, val rainChance: Int)
