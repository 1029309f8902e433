/*
 * Turns a weather code, a local hour and an optional temperature into a glyph kind plus a sky
 * gradient, and draws each glyph as a vector image. A caller gets a Look from look, passes its
 * kind to icon, and can use the Sky's top and bottom ARGB values for the background. Each glyph is
 * built from SVG path strings on a 24×24 viewport, with paths layered in the order they are added.
 * Built images are kept in a map shared by all calls, so each kind is parsed and assembled only
 * once.
 */
package com.velsarel.wallet

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathNode
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.dp

internal object WeatherArt {

    /**
     * Pairs the glyph with its background, because fog, rain and storm force GREY whatever the
     * hour.
     */
    data class Look(val kind: Kind, val sky: Sky)

    enum class Kind {
        SUN,
        HOT,
        NIGHT,
        PARTLY,
        NIGHT_PARTLY,
        CLOUD,
        FOG,
        RAIN,
        STORM,
    }

    /**
     * Two-stop background gradient (top, bottom) behind the glyph.
     */
    enum class Sky(val top: Long, val bottom: Long) {
        DAY(0xFF7CC4FF, 0xFF2F8BEA),
        NIGHT(0xFF1B2550, 0xFF3A4A8C),
        GREY(0xFF6E86A6, 0xFF4A5F7E),
    }

    /**
     * Weather code + local hour -> what to draw and how the sky should feel.
     * Night (before 06:00 or from 19:00 on) swaps the clear and partly cloudy icons for their
     * night twins. A clear day only upgrades to HOT when it is 32 °C or more; without a
     * temperature it stays a plain sun.
     */
    fun look(code: Int, hour: Int, tempC: Double? = null): Look {
        // Hours 0–5 and 19–23 count as night; any value outside 0..23 still falls into one side of
        // this test.
        val night = hour < 6 || hour >= 19
        val sky = if (night) Sky.NIGHT else Sky.DAY
        return when (code) {
            // Example: code 0 at hour 14 with 33.0 gives HOT on DAY, with null it gives SUN, and
            // at hour 22 it gives NIGHT regardless of temperature.
            0, 1 -> if (night) Look(Kind.NIGHT, sky) else Look(
                if ((tempC ?: 0.0) >= 32.0) Kind.HOT else Kind.SUN, sky
            )
            2 -> Look(if (night) Kind.NIGHT_PARTLY else Kind.PARTLY, sky)
            // These codes all draw the plain cloud, yet keep the time-of-day sky rather than GREY.
            3, in 71..77, 85, 86 -> Look(Kind.CLOUD, sky)
            45, 48 -> Look(Kind.FOG, Sky.GREY)
            // Drizzle (51-57), rain (61-67) and showers (80-82) all read as rain.
            in 51..67, in 80..82 -> Look(Kind.RAIN, Sky.GREY)
            in 95..99 -> Look(Kind.STORM, Sky.GREY)
            else -> Look(Kind.PARTLY, sky)
        }
    }

    /**
     * Colours are ARGB Long values, turned into Compose Colors only when a path is added.
     */
    private const val WHITE = 0xFFFFFFFF
    // Lower stop of the white-to-shade cloud gradient.
    private const val CLOUD_SHADE = 0xFFF2F2F7
    private const val YELLOW = 0xFFFFD60A
    private const val ORANGE = 0xFFFF9F0A

    /**
     * The disc is drawn as two half arcs of radius 4.6 around the viewport centre (12, 12).
     */
    private const val DISC =
        "M7.4 12a4.6 4.6 0 1 0 9.2 0" +
            "a4.6 4.6 0 1 0 -9.2 0Z"

    private const val RAYS =
        "M12 2.6v1.6M12 19.8v1.6" +
            "M2.6 12h1.6M19.8 12h1.6" +
            "M5.4 5.4l1.1 1.1M17.5 17.5l1.1 1.1" +
            "M5.4 18.6l1.1-1.1M17.5 6.5l1.1-1.1"

    private const val MOON =
        "M14.6 3.4A8.6 8.6 0 1 0 20.6 17.2" +
            " 7 7 0 0 1 14.6 3.4Z"

    // Two small four-point stars beside the moon.
    private const val STARS =
        "M19 3.2l.55 1.25L20.8 5l-1.25.55L19 6.8l-.55-1.25L17.2 5l1.25-.55Z " +
            "M21.2 9.4l.35.8.8.35-.8.35-.35.8-.35-.8-.8-.35.8-.35Z"

    private const val CLOUD =
        "M7 19h10a4 4 0 0 0 .5-7.97A5.5 5.5 0 0 0 6.6 11.1 4 4 0 0 0 7 19Z"

    private const val SIDE_CLOUD =
        "M10 20h8a3.5 3.5 0 0 0 .4-6.98A4.8 4.8 0 0 0 9.6 13.2 3.4 3.4 0 0 0 10 20Z"

    private const val HIGH_CLOUD =
        "M7 14h10a3.6 3.6 0 0 0 .4-7.17A5 5 0 0 0 6.7 7.2 3.4 3.4 0 0 0 7 14Z"

    private const val SMALL_DISC =
        "M4.6 8.6a3.6 3.6 0 1 0 7.2 0a3.6 3.6 0 1 0 -7.2 0Z"

    private const val SMALL_RAYS =
        "M8.2 2.2v1.2M2.2 8.6h1.2M3.9 4.2l.9.9M12.5 4.2l-.9.9"

    private const val SMALL_MOON =
        "M9.4 2.4A5.6 5.6 0 1 0 13.8 11.6" +
            " 4.6 4.6 0 0 1 9.4 2.4Z"

    private const val FOG_BARS = "M5 17h14M7 20.4h10"
    private const val FOG_GREY = 0xFFE5E5EA

    private const val BOLT =
        "M12.6 14.2 9.4 19h2.9l-1.3 3.6 4.4-5.4h-2.9l1.5-3Z"

    // Three raindrops under the cloud, one per start x.
    private val DROPS = listOf(8f, 12f, 16f).map { startX ->
        "M$startX 16.2c0 0-1.7 2.3-1.7 3.4a1.7 1.7 0 0 0 3.4 0c0-1.1-1.7-3.4-1.7-3.4Z"
    }

    /**
     * Keyed by Kind, so at most one image per enum value is ever built.
     */
    private val cache = HashMap<Kind, ImageVector>()

    /** The glyph for [kind] on a 24×24 viewport, built once and then cached. */
    fun icon(kind: Kind): ImageVector = cache.getOrPut(kind) {
        // getOrPut runs this builder only when the kind has no entry yet; later calls return the
        // stored image.
        ImageVector.Builder(
            name = "weather-$kind",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f,
        ).apply {
            // Parses an SVG path string into path nodes for addPath.
            fun nodes(pathData: String): List<PathNode> = PathParser().parsePathString(pathData).toNodes()

            fun fill(pathData: String, color: Long) =
                addPath(nodes(pathData), fill = SolidColor(Color(color)))

            fun brush(pathData: String, fill: Brush) =
                addPath(nodes(pathData), fill = fill)

            // Draws the path as a round-capped stroke instead of a fill, used for rays and fog
            // bars.
            fun rays(pathData: String, color: Long, width: Float) =
                addPath(
                    nodes(pathData),
                    stroke = SolidColor(Color(color)),
                    strokeLineWidth = width,
                    strokeLineCap = StrokeCap.Round,
                )

            // Runs white at the top to a light shade at the bottom; every cloud except the fog one
            // uses it.
            val cloudFill = Brush.verticalGradient(listOf(Color(WHITE), Color(CLOUD_SHADE)))

            // Paths added later paint over earlier ones, so rays go before the disc and the cloud
            // goes after the small sun or moon.
            when (kind) {
                Kind.SUN -> {
                    rays(RAYS, YELLOW, 2f)
                    fill(DISC, YELLOW)
                }
                Kind.HOT -> {
                    rays(RAYS, ORANGE, 2f)
                    fill(DISC, YELLOW)
                }
                Kind.NIGHT -> {
                    fill(MOON, WHITE)
                    fill(STARS, YELLOW)
                }
                Kind.PARTLY -> {
                    rays(SMALL_RAYS, YELLOW, 1.6f)
                    fill(SMALL_DISC, YELLOW)
                    brush(SIDE_CLOUD, cloudFill)
                }
                Kind.NIGHT_PARTLY -> {
                    fill(SMALL_MOON, WHITE)
                    brush(SIDE_CLOUD, cloudFill)
                }
                Kind.CLOUD -> {
                    brush(CLOUD, cloudFill)
                }
                Kind.FOG -> {
                    fill(HIGH_CLOUD, FOG_GREY)
                    rays(FOG_BARS, FOG_GREY, 2f)
                }
                Kind.RAIN -> {
                    brush(HIGH_CLOUD, cloudFill)
                    // startY and endY are viewport units chosen to span the drops, which start at
                    // y 16.2.
                    val dropFill = Brush.verticalGradient(
                        listOf(Color(0xFF64D2FF), Color(0xFF0A84FF)),
                        startY = 16f,
                        endY = 21.5f,
                    )
                    // Each of the three drop paths is added with the same gradient.
                    for (drop in DROPS) {
                        brush(drop, dropFill)
                    }
                }
                Kind.STORM -> {
                    brush(HIGH_CLOUD, cloudFill)
                    fill(BOLT, YELLOW)
                }
            }
        }.build()
    }
}
