/*
 * Builds stroked Compose vector icons from SVG-style path strings on first read and reuses them
 * afterwards. Each public property is a getter that passes a fixed name and one or more path
 * strings to icon, which checks the shared map before parsing anything. Every path is drawn as a
 * black, 1.8-unit, round-capped and round-joined stroke with no fill, so shapes closed with Z
 * still show only as outlines.
 */
package com.velsarel.wallet

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.dp

/**
 * Stroked icon set as ImageVectors.
 * Paths are in a 24x24 viewbox; the factory below converts them to vectors and caches them by name.
 */
object Ic {
    /**
     * Keys are the name argument alone, so each name must stand for one set of paths: a later call
     * with a known name returns the vector built first, whatever strings it passes. Entries are
     * never removed, so the map holds at most one vector per distinct name.
     */
    private val cache = HashMap<String, ImageVector>()

    /**
     * The name serves as both the map key and the ImageVector name. Each string in d becomes its
     * own path, added in order, so later strings are drawn over earlier ones.
     */
    private fun icon(name: String, vararg d: String): ImageVector {
        // On a hit, parsing and building are skipped, so reading Ic.home twice yields the same
        // instance.
        cache[name]?.let { return it }
        // The default 24dp size matches the 24x24 viewport, so at default size one path unit is
        // one dp. Scaling the vector scales the stroke width with it.
        val b = ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f)
        for (path in d) {
            // PathParser reads SVG path syntax, including relative lowercase commands and arcs,
            // and toNodes turns it into the node list. No fill is passed, so each path is stroke
            // only.
            b.addPath(
                pathData = PathParser().parsePathString(path).toNodes(),
                stroke = SolidColor(Color.Black),
                strokeLineWidth = 1.8f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
        }
        // The vector is stored only after build succeeds, and also returns that same instance to
        // the caller.
        return b.build().also { cache[name] = it }
    }

    /**
     * This is a getter with no backing field, so every read calls icon; after the first read that
     * costs only a map lookup.
     */
    val home get() = icon("home", "m3 10 9-7 9 7v10a1 1 0 0 1-1 1h-5v-7H9v7H4a1 1 0 0 1-1-1Z")
    val ride get() = icon(
        "ride",
        "m5 8 1.3-3a2 2 0 0 1 1.8-1h7.8a2 2 0 0 1 1.8 1L19 8l2 3v8H3v-8Z",
        "M3 11h18M7 15h1m8 0h1M6 19v2m12-2v2",
    )
    val save get() = icon(
        "save",
        "M7 3h10a4 4 0 0 1 4 4v10a4 4 0 0 1 -4 4h-10a4 4 0 0 1 -4 -4v-10a4 4 0 0 1 4 -4Z",
        "M8 12a4 4 0 1 0 8 0a4 4 0 1 0 -8 0Z",
        "m9.2 9.2 5.6 5.6m0-5.6-5.6 5.6M6 7v2m0 6v2",
    )
    /**
     * A full circle of radius 9 around (12,12) is drawn as two half arcs, from x=3 to 21 and back.
     * In SVG, a single arc whose start and end points coincide draws nothing.
     */
    val explore get() = icon("explore", "M3 12a9 9 0 1 0 18 0a9 9 0 1 0 -18 0Z", "m16.5 7.5-3 6-6 3 3-6Z")
    val activity get() = icon("activity", "M3 10a9 9 0 1 1 2 8M3 4v6h6M12 7v5l3 2")
    val send get() = icon("send", "m3 4 18 8-18 8 3-8Z", "M6 12h15")
    val plus get() = icon("plus", "M12 5v14M5 12h14")
    val minus get() = icon("minus", "M5 12h14")
    /**
     * Cache keys use hyphenated names such as chevron-left, which are set apart from the camelCase
     * property names.
     */
    val chevronLeft get() = icon("chevron-left", "m14 5-7 7 7 7")
    val chevronRight get() = icon("chevron-right", "m9 5 7 7-7 7")
    val chevronDown get() = icon("chevron-down", "m5 9 7 7 7-7")
    /**
     * In SVG a leading lowercase m counts as absolute, and the pairs that follow it are implicit
     * relative lines. Here that gives a line from (5,12) to (9,16), then an absolute L to (19,6).
     */
    val check get() = icon("check", "m5 12 4 4L19 6")
    val close get() = icon("close", "m6 6 12 12M6 18 18 6")
    val search get() = icon("search", "M4 10.5a6.5 6.5 0 1 0 13 0a6.5 6.5 0 1 0 -13 0Z", "m16 16 5 5")
    val location get() = icon(
        "location",
        "M19 10c0 5-7 11-7 11S5 15 5 10a7 7 0 0 1 14 0Z",
        "M9.5 10a2.5 2.5 0 1 0 5 0a2.5 2.5 0 1 0 -5 0Z",
    )
    val calendar get() = icon(
        "calendar",
        "M6 5h12a3 3 0 0 1 3 3v10a3 3 0 0 1 -3 3h-12a3 3 0 0 1 -3 -3v-10a3 3 0 0 1 3 -3Z",
        "M7 2v6m10-6v6M3 11h18M7 15h2m4 0h4",
    )
    val users get() = icon(
        "users",
        "M6 7a3 3 0 1 0 6 0a3 3 0 1 0 -6 0Z",
        "M3 21v-3a6 6 0 0 1 12 0v3M17 4a3 3 0 0 1 0 6m1 4a5 5 0 0 1 3 5v2",
    )
    val star get() = icon("star", "m12 3 2.8 5.8 6.4.9-4.6 4.5 1.1 6.3-5.7-3-5.7 3 1.1-6.3-4.6-4.5 6.4-.9Z")
    val shield get() = icon("shield", "m12 2 8 4v6c0 5-8 10-8 10S4 17 4 12V6Z", "m8 12 3 3 5-6")
    val wallet get() = icon(
        "wallet",
        "M20 7H6a2 2 0 0 1 0-4h12v4M4 5v14a2 2 0 0 0 2 2h14V7",
        "M20 11h-5a1 1 0 0 0-1 1v4a1 1 0 0 0 1 1h5M17 14h.01",
    )
    val clock get() = icon("clock", "M3 12a9 9 0 1 0 18 0a9 9 0 1 0 -18 0Z", "M12 6v6l4 2")
    val bag get() = icon("bag", "M5 7h14l1 13H4Z", "M8 8V6a4 4 0 0 1 8 0v2")
    val heart get() = icon("heart", "M20 4c-3-3-6 0-8 2-2-2-5-5-8-2s-1 6 1 8l7 8 7-8c2-2 4-5 1-8Z")
    val bell get() = icon("bell", "M5 17h14l-2-3V9a5 5 0 0 0-10 0v5ZM10 21h4")
    val eye get() = icon("eye", "M2 12s4-7 10-7 10 7 10 7-4 7-10 7S2 12 2 12Z", "M9 12a3 3 0 1 0 6 0a3 3 0 1 0 -6 0Z")
    /**
     * After Z the current point returns to the start of the subpath, so m12 0 moves from (3,3) to
     * (15,3). The following h6 v6 h-6 then closes a square spanning x 15 to 21.
     */
    val qr get() = icon(
        "qr",
        "M3 3h6v6H3Zm12 0h6v6h-6ZM3 15h6v6H3ZM15 15h2v2h4v4h-6Zm6-3v2m-9-2v3m0 4v2",
    )
    val copy get() = icon(
        "copy",
        "M10 8h9a2 2 0 0 1 2 2v9a2 2 0 0 1 -2 2h-9a2 2 0 0 1 -2 -2v-9a2 2 0 0 1 2 -2Z",
        "M16 8V3H3v13h5",
    )
    val share get() = icon("share", "M12 15V2m-5 5 5-5 5 5M5 11H3v10h18V11h-2")
    val phone get() = icon("phone", "M4 3h4l2 5-3 2c2 4 3 5 7 7l2-3 5 2v4c0 2-3 2-5 1C9 19 5 15 3 8c-1-2-1-5 1-5Z")
    val settings get() = icon(
        "settings",
        "M5 12a7 7 0 1 0 14 0a7 7 0 1 0 -14 0Z",
        "M9.5 12a2.5 2.5 0 1 0 5 0a2.5 2.5 0 1 0 -5 0Z",
        "M12 2v3m0 14v3M2 12h3m14 0h3M5 5l2 2m10 10 2 2M5 19l2-2M17 7l2-2",
    )
    val lock get() = icon(
        "lock",
        "M7 10h10a2 2 0 0 1 2 2v7a2 2 0 0 1 -2 2h-10a2 2 0 0 1 -2 -2v-7a2 2 0 0 1 2 -2Z",
        "M8 10V6a4 4 0 0 1 8 0v4m-4 5v2",
    )
    val arrowUpRight get() = icon("arrow-up-right", "M6 18 18 6M6 6h12v12")
    val filter get() = icon("filter", "M3 6h8m4 0h6M3 18h4m4 0h10", "M11 6a2 2 0 1 0 4 0a2 2 0 1 0 -4 0Z", "M7 18a2 2 0 1 0 4 0a2 2 0 1 0 -4 0Z")
    val leaf get() = icon("leaf", "M20 3C9 2 3 7 5 14c2 7 15 5 15-11ZM3 21 15 9")
    val gift get() = icon("gift", "M3 9h18v5H3ZM5 14v7h14v-7M12 9v12M12 9C3 9 4 1 8 3c3 1 4 6 4 6Zm0 0c9 0 8-8 4-6-3 1-4 6-4 6Z")
    val card get() = icon("card", "M5 4h14a3 3 0 0 1 3 3v10a3 3 0 0 1 -3 3h-14a3 3 0 0 1 -3 -3v-10a3 3 0 0 1 3 -3Z", "M2 9h20M6 15h4")
    val info get() = icon("info", "M3 12a9 9 0 1 0 18 0a9 9 0 1 0 -18 0Z", "M12 11v6m0-10v1")
    val store get() = icon("store", "M4 9V4h16v5M3 9h18l-1 4a3 3 0 0 1-4 0 3 3 0 0 1-4 0 3 3 0 0 1-4 0 3 3 0 0 1-4 0Z", "M5 14v7h14v-7M10 21v-6h4v6")
    val grid get() = icon(
        "grid",
        "M5 3h3a2 2 0 0 1 2 2v3a2 2 0 0 1 -2 2h-3a2 2 0 0 1 -2 -2v-3a2 2 0 0 1 2 -2Z",
        "M16 3h3a2 2 0 0 1 2 2v3a2 2 0 0 1 -2 2h-3a2 2 0 0 1 -2 -2v-3a2 2 0 0 1 2 -2Z",
        "M5 14h3a2 2 0 0 1 2 2v3a2 2 0 0 1 -2 2h-3a2 2 0 0 1 -2 -2v-3a2 2 0 0 1 2 -2Z",
        "M16 14h3a2 2 0 0 1 2 2v3a2 2 0 0 1 -2 2h-3a2 2 0 0 1 -2 -2v-3a2 2 0 0 1 2 -2Z",
    )

    val beauty get() = icon("beauty", "M9 3h6v5H9ZM8 8h8a2 2 0 0 1 2 2v9a2 2 0 0 1-2 2H8a2 2 0 0 1-2-2v-9a2 2 0 0 1 2-2Z", "M10 12h4m-4 4h4M18 3l3 2m0-3v4")
    val baby get() = icon("baby", "M8 4a9 9 0 1 0 8 0M8 4c0-3 6-3 6 0 0 2-3 2-3 1", "M8 11h.01M16 11h.01M9 15a4 4 0 0 0 6 0")
    val health get() = icon("health", "M20.3 4.7a5.6 5.6 0 0 0-8.3.5 5.6 5.6 0 0 0-8.3-.5C.4 8.2 3.5 12 12 20c8.5-8 11.6-11.8 8.3-15.3Z", "M7 11h3l1.5-3 2 6 1.5-3h2")
    val cleaning get() = icon("cleaning", "M9 3h7v4H9ZM9 7l-4 5v9h13v-9l-4-5M16 4h4v3M7 14h9", "M9 18h3")
    val bed get() = icon("bed", "M3 4v17m18-12v12M3 15h18M3 18h18M7 9h3v6H5v-4a2 2 0 0 1 2-2Zm3 0h8a3 3 0 0 1 3 3v3H10Z")
    val tool get() = icon("tool", "M14 3a6 6 0 0 0-7 8L3 15a3 3 0 0 0 4 4l4-4a6 6 0 0 0 8-7l-4 4-3-3 4-4Z")
    val scissors get() = icon("scissors", "M3 6a3 3 0 1 0 6 0a3 3 0 1 0 -6 0Z", "M3 18a3 3 0 1 0 6 0a3 3 0 1 0 -6 0Z", "m8 8 12 12M8 16 20 4M13 11l2 2")
    val swap get() = icon("swap", "M8 3v17m-4-4 4 4 4-4M16 21V4m-4 4 4-4 4 4")
    val doctor get() = icon("doctor", "M6 3v5a4 4 0 0 0 8 0V3M4 3h4m4 0h4M10 12v3a5 5 0 0 0 10 0v-2", "M17 10a3 3 0 1 0 6 0a3 3 0 1 0 -6 0Z")
    val pharmacy get() = icon("pharmacy", "m8 3 13 13a3.5 3.5 0 0 1-5 5L3 8a3.5 3.5 0 0 1 5-5ZM8 13l5-5")
    val arrowRight get() = icon("arrow-right", "M4 12h16m-6-6 6 6-6 6")
    val sort get() = icon("sort", "M4 6h16M4 12h10M4 18h4m11-6v9m-3-3 3 3 3-3")

    val delivery get() = icon("delivery", "M2 5h12v13H2ZM14 10h4l4 4v4h-8", "M4 19a2 2 0 1 0 4 0a2 2 0 1 0 -4 0Z", "M16 19a2 2 0 1 0 4 0a2 2 0 1 0 -4 0Z")
    /**
     * Backticks are required because package is a hard keyword in Kotlin; the cache key is still
     * the plain string package.
     */
    val `package` get() = icon("package", "m3 7 9-4 9 4v10l-9 4-9-4ZM3 7l9 4 9-4M12 11v10M7 5l10 4")
    val sparkles get() = icon("sparkles", "m12 3 2.5 6.5L21 12l-6.5 2.5L12 21l-2.5-6.5L3 12l6.5-2.5ZM20 3v4m-2-2h4")
    val school get() = icon("school", "m2 9 10-5 10 5-10 5Z", "M6 11v5c3 3 9 3 12 0v-5M22 9v6")
    val restaurant get() = icon("restaurant", "M6 3v7a2 2 0 0 0 4 0V3M8 12v9", "M18 21V3c-2 1-3 4-3 9h3")
    val bank get() = icon("bank", "m3 10 9-6 9 6Z", "M5 10v8m4.7-8v8m4.6-8v8M19 10v8M3 21h18")
    val fuel get() = icon("fuel", "M4 21V5a2 2 0 0 1 2-2h6a2 2 0 0 1 2 2v16M3 21h12M4 10h10", "M14 8h2a2 2 0 0 1 2 2v7a1.5 1.5 0 0 0 3 0V9l-3-3")
    val globe get() = icon("globe", "M3 12a9 9 0 1 0 18 0a9 9 0 1 0 -18 0Z", "M3 12h18M12 3c3 3 3 15 0 18M12 3c-3 3-3 15 0 18")
    val weather get() = icon("weather", "M8 3v1m-4.2.8.7.7M2 9h1m10-1.6A4 4 0 0 0 5 9", "M8 20h9a4 4 0 0 0 0-8 5 5 0 0 0-9.6 1.4A3.3 3.3 0 0 0 8 20Z")
}
