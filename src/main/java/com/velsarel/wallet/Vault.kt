/*
 * Models a savings vault parsed from server JSON and adds Api calls that list, create and act on
 * vaults, each building its result through Vault.parse. Progress and goal status derive from saved
 * and goal. isOpen and lockText follow the same branch order: an unlocked vault first, then an
 * unlock date, then the goal. The companion also maps symbol strings to Material icons, with
 * Savings for any unknown symbol.
 */
package com.velsarel.wallet

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Flight
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Redeem
import androidx.compose.material.icons.filled.Savings
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.DirectionsBike
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.ui.graphics.vector.ImageVector
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.min
import org.json.JSONObject

/** A savings vault: saved, goal, lock rules. */
data class Vault(
    val id: String,
    val name: String,
    val symbol: String,
    val saved: Double,
    val goal: Double,
    val locked: Boolean,
    val unlockAt: OffsetDateTime?,
) {
    /**
     * Saved over goal, clamped to 1: saved 30 with goal 120 gives 0.25, and saved 150 gives 1.0; a
     * goal of 0 or less gives 0 instead of dividing.
     */
    val progress: Double
        get() = if (goal > 0) min(1.0, saved / goal) else 0.0
    val goalReached: Boolean
        get() = goal > 0 && saved >= goal

    /** Whether the vault can be opened at [now]. */
    fun isOpen(now: OffsetDateTime = OffsetDateTime.now()): Boolean {
        if (!locked) return true
        // A date takes precedence over the goal, and !isBefore makes the vault open at exactly
        // unlockAt.
        unlockAt?.let { return !now.isBefore(it) }
        return goalReached
    }

    /** Why this vault is open or locked. */
    val lockText: String
        get() = when {
            !locked -> Sw.t("Unlocked. Take money out any time.")
            unlockAt != null -> {
                // Shown in the device's time zone, so the printed day can differ from the date in
                // the stored offset.
                val date = unlockAt.atZoneSameInstant(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("d MMM yyyy"))
                Sw.t("Locked until %s.", date)
            }
            goalReached -> Sw.t("Goal reached: you can unlock it now.")
            else -> Sw.t("Locked until you reach your goal.")
        }

    companion object {
        /** Quick take-out chips: the fixed amounts below this balance, plus the exact full balance. */
        fun takeOutChips(saved: Double): List<Long> {
            // toLong truncates, so saved 75_000.9 gives chips 10_000, 50_000 and 75_000. Saved
            // 50_000 gives 10_000 then 50_000, since 50_000 is not below itself. Anything under 1
            // gives an empty list.
            val whole = saved.toLong()
            val chips = listOf(10_000L, 50_000L, 100_000L).filter { it < whole }
            return if (whole > 0) chips + whole else chips
        }

        fun parse(o: JSONObject): Vault {
            // A null or empty unlock_at becomes null, and an unparseable date also becomes null
            // below, so a locked vault with a bad date falls back to the goal rule. A missing id
            // throws from getString.
            val unlock = o.optString("unlock_at").takeIf { !o.isNull("unlock_at") && it.isNotEmpty() }
            return Vault(
                id = o.getString("id"),
                name = o.optString("name"),
                symbol = o.optString("symbol"),
                saved = o.optDouble("saved", 0.0),
                goal = o.optDouble("goal", 0.0),
                locked = o.optBoolean("locked"),
                unlockAt = unlock?.let { runCatching { OffsetDateTime.parse(it) }.getOrNull() },
            )
        }

        /** Vault symbol name -> glyph. */
        fun icon(symbol: String): ImageVector = when (symbol) {
            "graduationcap.fill" -> Icons.Filled.School
            "house.fill" -> Icons.Filled.Home
            "bicycle" -> Icons.Filled.DirectionsBike
            "car.fill" -> Icons.Filled.DirectionsCar
            "shield.lefthalf.filled" -> Icons.Filled.Shield
            "gift.fill" -> Icons.Filled.Redeem
            "airplane" -> Icons.Filled.Flight
            "heart.fill" -> Icons.Filled.Favorite
            else -> Icons.Filled.Savings
        }

        /** Symbols a vault can use. */
        val icons = listOf(
            "graduationcap.fill", "house.fill", "bicycle", "car.fill",
            "shield.lefthalf.filled", "gift.fill", "airplane", "heart.fill",
        )
    }
}

/** The customer's savings vaults (GET vaults). */
suspend fun Api.vaults(): List<Vault> = call("GET", "api/v1/vaults").optJSONArray("vaults").objects().map(Vault::parse)

/** Creates a vault (POST vaults); [locked] keeps it shut until the goal. */
suspend fun Api.createVault(name: String, symbol: String, goal: Long, locked: Boolean = false): Vault =
    Vault.parse(call("POST", "api/v1/vaults", body = JSONObject().put("name", name).put("symbol", symbol)
        .put("goal", goal).put("locked", locked)).getJSONObject("vault"))

/** One vault action: "add" and "take-out" with {amount}, "lock" with {unlock_at?}, "unlock"; the vault as it is after. */
suspend fun Api.vaultAction(id: String, action: String, body: JSONObject? = null): Vault =
    Vault.parse(call("POST", "api/v1/vaults/$id/$action", body = body).getJSONObject("vault"))
