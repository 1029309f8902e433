package com.velsarel.wallet

import java.time.Instant
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

// Turns what someone typed into a listing or consultation request, and tells
// them before sending when it will not pass.
object ListingRules {

    const val MAX_PHOTOS = 4
    const val MAX_DAYS_OFF = 60
    /// Monday first.
    val dayOrder = listOf(1, 2, 3, 4, 5, 6, 0)
    val dayNames = listOf(
        "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday",
    )
    /// Slot lengths in minutes.
    val slots = listOf(30, 60, 90, 120, 180, 240, 360, 480)
    val gaps = listOf(0, 15, 30, 60, 120)
    val notices = listOf(0, 60, 120, 240, 720, 1440)
    val aheads = listOf(7, 14, 30, 60, 90)

    /// Opens or closes one day; an opened day keeps its first range, or
    /// 08:00-18:00 when it has none.
    fun setOpen(h: ListingHours, day: Int, open: Boolean): ListingHours {
        // Opening a day keeps only its first range, so reopening a day that had split ranges
        // leaves one range. A day index outside the week changes nothing.
        val prev = h.week.getOrNull(day)?.firstOrNull() ?: listOf(
            480, 1080,
        )
        val week = h.week.mapIndexed { i, w ->
            if (i == day) {
                if (open) listOf(
                    prev,
                ) else emptyList()
            } else {
                w
            }
        }
        return h.copy(week = week)
    }

    /// Sets the start or end of a day's first range, snapped to 15 minutes;
    /// the day's other ranges stay as they are.
    fun setTime(h: ListingHours, day: Int, end: Boolean, minutes: Int): ListingHours {
        // Editing a closed day opens it. The new time replaces one end of 08:00-18:00, so moving
        // the start to 09:00 gives 09:00-18:00.
        val prev = h.week.getOrNull(day)?.firstOrNull() ?: listOf(
            480, 1080,
        )
        val range = prev.toMutableList()
        // Nothing here keeps the start before the end.
        range[if (end) 1 else 0] = snap(minutes)
        val week = h.week.mapIndexed { i, w ->
            if (i == day) {
                listOf(
                    range.toList(),
                ) + w.drop(1)
            } else {
                w
            }
        }
        return h.copy(week = week)
    }

    /// Adds a day off unless it is already there or the limit is reached.
    fun addDayOff(h: ListingHours, day: String): ListingHours {
        if (day in h.off || h.off.size >= MAX_DAYS_OFF) return h
        // Days off are kept sorted as strings. Reaching the limit returns the hours unchanged
        // without signalling it.
        return h.copy(off = (h.off + day).sorted())
    }

    /// 24/7: every day open from midnight to midnight and no days off.
    fun allDay(h: ListingHours): ListingHours =
        h.copy(
            week = List(
                7,
            ) { listOf(listOf(0, 1440)) },
            off = emptyList(),
        )

    /// True when all seven days hold a full-day range.
    fun isAllDay(h: ListingHours?): Boolean =
        h?.let {
            // A day counts as all day only if one of its ranges is exactly [0, 1440].
            it.week.size == 7 &&
                it.week.all { d -> d.any { r -> r == listOf(0, 1440) } }
        } ?: false

    /// 24-hour "HH:MM" text for a minute of the day.
    fun clock(m: Int): String {
        // 1440 shows as "00:00" because of the modulo 24. 570 shows as "09:30".
        val h = (m / 60) % 24
        return String.format(Locale.US, "%02d:%02d", h, m % 60)
    }

    /// Rounds to the nearest 15 minutes, at most a full day.
    fun snap(minutes: Int): Int =
        minOf(1440, Math.round(minutes / 15.0).toInt() * 15)

    data class Draft(
        val category: String,
        val kind: String?,
        val title: String,
        val description: String,
        val town: String,
        val price: String,
        val hours: ListingHours,
        val licenseNumber: String,
        val licenseBody: String,
        val phone: String,
        val address: String,
        val allDay: Boolean,
    ) {
        val pharmacy: Boolean get() = category == "pharmacy"
        val onlineDoctor: Boolean get() = kind == "telehealth"
        /// Listings that need a licence: pharmacies, telehealth and doctors.
        val health: Boolean
            get() = pharmacy || onlineDoctor ||
                (category == "service" && kind == "doctor")
        /// Listings that carry opening hours.
        val timed: Boolean
            get() = category == "service" || category == "rental" ||
                pharmacy
        /// Hours sent with the listing: none when untimed, 24/7 for an
        /// all-day pharmacy, otherwise the edited hours.
        val finalHours: ListingHours?
            get() = when {
                !timed -> null
                // allDay also clears the days off, so days off edited on an all-day pharmacy are
                // never sent.
                pharmacy && allDay -> allDay(hours)
                else -> hours
            }
    }

    /// One line of a prescription.
    data class Medicine(val name: String, val dose: String, val duration: String)

    /// Whether the draft passes every check before it is sent.
    fun ready(d: Draft): Boolean {
        /**
         * The price must parse as a whole number of at least 1, so "1,000" and "12.5" fail. Only
         * title and town are trimmed before their length checks.
         */
        if (d.title.trim().length < 3
            || d.town.trim().length < 2
            || ((!d.pharmacy && (
                d.price.toIntOrNull() ?: 0
                )
                < 1))
        ) return false
        if (d.health && (
                d.licenseNumber.length < 3 ||
                    d.licenseBody.length < 2
                )
        ) {
            return false
        }
        if (d.pharmacy && (
                d.phone.length < 9 ||
                    d.address.length < 3
                )
        ) {
            return false
        }
        /**
         * An all-day pharmacy skips the hours check because finalHours replaces its hours with
         * 24/7.
         */
        if (d.timed && !(d.pharmacy && d.allDay)) {
            if (!ListingHours.valid(d.hours)) return false
        }
        return true
    }

    /// Request body for creating or editing a listing.
    fun body(d: Draft, editing: MarketListing?): JSONObject {
        val o = JSONObject()
            .put("title", d.title)
            .put("description", d.description)
            .put("town", d.town)
            .put("price", (
                d.price.toIntOrNull() ?: 0
                ).toDouble())
        // The category only goes with a new listing.
        if (editing == null) {
            o.put(
                "category",
                d.category,
            )
        }
        d.kind?.let {
            o.put(
                "kind",
                it,
            )
        }
        d.finalHours?.let {
            o.put(
                "hours",
                it.json(),
            )
        }
        if (d.health) {
            // The licence is only sent when it differs from the saved one.
            val unchanged = d.licenseNumber == (editing?.licenseNumber ?: "") &&
                d.licenseBody == (editing?.licenseBody ?: "")
            if (!unchanged) {
                o.put(
                    "license",
                    JSONObject()
                        .put("number", d.licenseNumber)
                        .put(
                            "body",
                            d.licenseBody,
                        ),
                )
            }
        }
        if (d.pharmacy) {
            o.put(
                "phone",
                d.phone,
            )
            o.put(
                "address",
                d.address,
            )
        }
        return o
    }

    /// Summary line for a listing.
    fun line(l: MarketListing, money: (Double) -> String): String = listOfNotNull(
        // Pharmacies show no price.
        if (l.category ==
            "pharmacy"
        ) {
            // listOfNotNull drops this entry, so no empty separator is left.
            null
        } else {
            "${money(l.price)} / ${Sw.t(l.unit)}"
        },
        l.town,
        "No photos".takeIf { l.photos.isEmpty() }?.let(Sw::t),
        "Paused".takeIf { !l.active }?.let(Sw::t),
        "Featured".takeIf { l.boosted }?.let(Sw::t),
    ).joinToString(" \u00b7 ")

    /// Open, disputed or recent bookings: disputes first, then requests,
    /// then the rest.
    fun openBookings(
        all: List<MarketBooking>,
        now: Instant = Instant.now(),
    ): List<MarketBooking> =
        all.filter { it.open || it.disputed || it.recent(now) }.sortedBy {
            // sortedBy is stable, so the order given is kept within each group.
            if (it.disputed) {
                0
            } else if (it.status == "requested") {
                1
            } else {
                2
            }
        }

    /**
     * Commas are dropped as thousands separators, so "1,250.50" gives 1250.5. Text that does not
     * parse gives null, which refundValid rejects.
     */
    fun refundAmount(text: String): Double? = text
        .replace(",", "")
        .trim()
        .toDoubleOrNull()

    /// A positive amount no bigger than what can be refunded.
    fun refundValid(text: String, refundable: Double): Boolean {
        val r = refundAmount(text)
        return r != null && r > 0 && r <= refundable
    }

    /// Consultation outcomes with their labels.
    val outcomes = listOf(
        "advice" to "Advice only",
        "test" to "Needs a test",
        "prescription" to "Prescription",
        "clinic" to "Send to a clinic",
        "hospital" to "Send to a hospital",
    )

    /// Outcomes that send the patient somewhere else.
    fun refers(outcome: String): Boolean = outcome == "clinic" || outcome == "hospital" || outcome == "test"

    /// Advice is mandatory, and a prescription needs at least one named
    /// medicine, each with a dose and a duration.
    fun consultReady(
        outcome: String,
        advice: String,
        medicines: List<Medicine>,
    ): Boolean =
        advice.trim().length >= 3 &&
            (
                outcome != "prescription" ||
                    medicines.filter { it.name.isNotBlank() }
                        .let {
                            // Lines with a blank name are ignored here and in consultBody, so they
                            // never block or get sent. A dose or duration of only spaces passes.
                            it.isNotEmpty() && it.all { m ->
                                m.dose.isNotEmpty() && m.duration.isNotEmpty()
                            }
                        }
                )

    /// Request body for a consultation; a blank facility is left out.
    fun consultBody(
        outcome: String,
        advice: String,
        facility: String,
        medicines: List<Medicine>,
    ): JSONObject {
        val o = JSONObject()
            .put(
                "outcome",
                outcome,
            )
            .put("advice", advice)
        // A facility is sent only for a referral outcome, trimmed. Advice is sent untrimmed.
        if (refers(outcome) && facility.isNotBlank()) o.put("facility", facility.trim())
        if (outcome == "prescription") {
            o.put(
                "medicines",
                JSONArray(
                    medicines.filter { it.name.isNotBlank() }
                        .map { m ->
                            JSONObject()
                                .put("name", m.name)
                                .put(
                                    "dose",
                                    m.dose,
                                )
                                .put("duration", m.duration)
                        },
                ),
            )
        }
        return o
    }
}
