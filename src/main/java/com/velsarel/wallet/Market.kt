/*
 * Maps marketplace category and kind keys to translated labels, price units, tile keys and
 * formatted dates. Sections pair a category with an optional kind for browsing, while kindName,
 * name and tile look keys up in the service and rental pair lists and fall back to the raw key or
 * category. Labels pass through Sw.t, and day picks a Swahili locale when Sw.on is set.
 */
package com.velsarel.wallet

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

// Marketplace labels plus pure helpers.
object Market {

    /** Browse sections. `kind` null = any listing in the category. */
    data class Section(val id: String, val label: String, val category: String, val kind: String?)

    /**
     * The telehealth section uses category "service" with kind "telehealth", a kind absent from
     * serviceKinds, so kindName and tile handle it separately.
     */
    val sections: List<Section> = listOf(
        Section("telehealth", "Online doctor", "service", "telehealth"),
        Section("pharmacy", "Pharmacies", "pharmacy", null),
        Section("service", "Services at home", "service", null),
        Section("stay", "Stays", "stay", null),
        Section("tool", "Tools", "rental", "tool"),
        Section("car", "Cars", "rental", "car"),
    )

    /** Service kinds: kind → human label. */
    val serviceKinds: List<Pair<String, String>> = listOf(
        "cleaning" to "Cleaning",
        "laundry" to "Laundry pickup",
        "plumbing" to "Plumbing",
        "electrician" to "Electrician",
        "doctor" to "Doctor at home",
        "handyman" to "Handyman & repairs",
        "moving" to "Moving & delivery",
        "driver" to "Private driver",
        "beauty" to "Hair & beauty",
        "massage" to "Massage & wellness",
        "tutoring" to "Tutoring & lessons",
        "repair" to "Phone & computer repair",
        "mechanic" to "Car mechanic",
        "gardening" to "Gardening",
        "chef" to "Chef & catering",
    )

    /** Rental kinds: kind → human label. */
    private val rentalKinds: List<Pair<String, String>> = listOf(
        "tool" to "Tools",
        "car" to "Cars",
    )

    /** Marketplace-specific category names (unknown categories fall back to the category key). */
    private val categoryNames = mapOf(
        "service" to "Services at home",
        "stay" to "Stays",
        "rental" to "Tools & cars",
        "farm" to "Farm produce",
        "pharmacy" to "Pharmacies",
    )

    fun kindName(category: String, kind: String?): String? {
        // Checked before the category lookup because telehealth is in neither kind list, and it
        // matches whatever the category.
        if (kind == "telehealth") return Sw.t("Online doctor")
        val pool = when {
            category == "service" -> serviceKinds
            category == "rental" -> rentalKinds
            else -> emptyList()
        }
        // A null or unknown kind yields null rather than a fallback label; for example,
        // kindName("stay", "tool") is null because stay gets the empty pool.
        return pool.find { it.first == kind }?.second?.let { Sw.t(it) }
    }

    /**
     * Unlisted categories translate the raw key itself, so name("books") returns Sw.t("books").
     */
    fun name(category: String): String = Sw.t(categoryNames[category] ?: category)

    /**
     * Pharmacy maps to an empty unit, while any unlisted category gets "item"; the map is rebuilt
     * on every call.
     */
    fun unit(category: String): String = mapOf(
        "service" to "visit",
        "stay" to "night",
        "rental" to "day",
        "farm" to "kg",
        "pharmacy" to "",
    )[category] ?: "item"

    /** Tile key for a category and optional kind. */
    fun tile(category: String, kind: String? = null): String = when {
        kind == "telehealth" -> "doctor"
        // A known kind is its own tile, so tile("rental", "car") gives "car"; an unknown kind
        // falls through to the category rules below.
        kind != null && (serviceKinds + rentalKinds).any { it.first == kind } -> kind
        // A rental with no kind or an unknown kind shows the tool tile.
        category == "rental" -> "tool"
        else -> category
    }

    val isoDay: DateTimeFormatter = DateTimeFormatter.ISO_LOCAL_DATE

    // Formats the leading ISO date of s; returns s unchanged if it can't be parsed.
    fun day(s: String): String = try {
        // Only the first ten characters, the yyyy-MM-dd part, are parsed, so a trailing time is
        // ignored and the month is abbreviated in the chosen locale.
        LocalDate.parse(s.take(10)).format(
            DateTimeFormatter.ofPattern("d MMM yyyy", if (Sw.on) Locale("sw", "TZ") else Locale.getDefault())
        )
    } catch (e: Throwable) {
        // Any parse failure, including input shorter than a full date, returns the original text
        // unchanged.
        s
    }
}
