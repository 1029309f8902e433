package com.velsarel.wallet

/**
 * Current weather plus today's and tomorrow's forecast, as shown on the forecast card.
 */
data class Weather(
    val city: String,            // location name for the reading
    val tempC: Double,           // current temperature, °C
    val code: Int,               // current weather code
    val label: String,           // current condition, e.g. "Clear", "Cloudy", "Rain"
    val today: DayWeather?,      // today's forecast (null if missing)
    val tomorrow: DayWeather?,   // tomorrow's forecast (null if missing)
    val attribution: String?,    // data source attribution line
    /**
     * An optional place label for the location; null when none was resolved.
     */
    val place: String? = null,
)
