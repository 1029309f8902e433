/*
 * Holds two fixed lists of named places, ten towns and twenty-one areas within Dar es Salaam, and
 * two stateless lookups over any such list. matching narrows a list by a name substring. nearest
 * measures each place's distance to a point with Geo.metres and returns the closest one only if it
 * lies within the given limit. Both lookups take the list to search as an argument, so the caller
 * chooses which set applies.
 */
package com.velsarel.wallet

// a named place with its coordinates
data class RideCity(val name: String, val lat: Double, val lng: Double) {
    /**
     * Members sit on the companion, so they are reached as RideCity.all or RideCity.matching
     * without any instance.
     */
    companion object {
        /**
         * Coordinates are decimal degrees; negative latitudes lie south of the equator.
         */
        val all = listOf(
            RideCity("Dar es Salaam", -6.7924, 39.2083),
            RideCity("Arusha", -3.3869, 36.6830),
            RideCity("Moshi", -3.3349, 37.3404),
            RideCity("Dodoma", -6.1630, 35.7516),
            RideCity("Morogoro", -6.8278, 37.6591),
            RideCity("Mwanza", -2.5164, 32.9175),
            RideCity("Tanga", -5.0689, 39.0988),
            RideCity("Mbeya", -8.9094, 33.4608),
            RideCity("Iringa", -7.7701, 35.6922),
            RideCity("Bagamoyo", -6.4422, 38.9047),
        )

        // common places within Dar es Salaam
        val darAreas = listOf(
            RideCity("Posta", -6.8161, 39.2894),
            RideCity("Kariakoo", -6.8235, 39.2730),
            RideCity("Upanga", -6.8056, 39.2840),
            RideCity("Oyster Bay", -6.7790, 39.2860),
            RideCity("Masaki", -6.7520, 39.2780),
            RideCity("Msasani", -6.7590, 39.2800),
            RideCity("Kinondoni", -6.7870, 39.2500),
            RideCity("Mikocheni", -6.7660, 39.2450),
            RideCity("Sinza", -6.7800, 39.2230),
            RideCity("Mwenge", -6.7690, 39.2290),
            RideCity("Mlimani City", -6.7760, 39.2190),
            RideCity("Ubungo", -6.7930, 39.2080),
            RideCity("Kimara", -6.7860, 39.1640),
            RideCity("Mbezi Beach", -6.7180, 39.2170),
            RideCity("Tegeta", -6.6700, 39.1850),
            RideCity("Tabata", -6.8310, 39.2150),
            RideCity("Buguruni", -6.8320, 39.2400),
            RideCity("Temeke", -6.8630, 39.2590),
            RideCity("Mbagala", -6.9080, 39.2720),
            RideCity("Kigamboni", -6.8440, 39.3270),
            RideCity("Airport (JNIA)", -6.8780, 39.2025),
        )

        // places whose name contains the trimmed text, case-insensitively;
        // blank text keeps every place
        fun matching(places: List<RideCity>, text: String): List<RideCity> {
            // Trimming first makes space-only input count as blank, and lets "Masaki " still match
            // Masaki.
            val q = text.trim()
            if (q.isEmpty()) return places
            // Example: "mb" keeps Mbezi Beach and Mbagala from darAreas, and Mbeya from all, in
            // list order.
            return places.filter { it.name.contains(q, ignoreCase = true) }
        }

        // the closest place to the point, or null when even that one is
        // farther than limit metres
        fun nearest(lat: Double, lng: Double, places: List<RideCity>, limit: Double): RideCity? =
            places
                .map { it to Geo.metres(lat, lng, it.lat, it.lng) }
                .minByOrNull { it.second }
                ?.takeIf { it.second <= limit }
                ?.first
    }
}
