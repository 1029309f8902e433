/*
 * Binds each gift purpose to its display title, spending rule, icon and fill color, and derives a
 * lowercase key that of() matches against raw strings.
 */
package com.velsarel.wallet

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.LocalPharmacy
import androidx.compose.material.icons.outlined.School
import androidx.compose.material.icons.outlined.ShoppingBasket
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

// Gift purposes, and which of them can be sent.

enum class PurposeKind(
    val title: String,
    val whereSpent: String,
    val icon: ImageVector,
    val fill: Color,
) {
    SCHOOL("School fees", "Only at verified schools", Icons.Outlined.School, Palette.indigo),
    MEDICINE("Medicine", "Only at verified pharmacies", Icons.Outlined.LocalPharmacy, Palette.pink),
    FOOD("Food", "Only at verified grocers", Icons.Outlined.ShoppingBasket, Palette.green),
    FAMILY("Family allowance", "At any verified Mfuko business", Icons.Outlined.Home, Palette.orange);

    /**
     * Derived from the constant name, so FAMILY gives "family"; renaming a constant changes which
     * raw strings of() accepts.
     */
    val key: String get() = name.lowercase()

    companion object {
        // FAMILY is left out, so only the three purposes limited to one kind of verified seller
        // appear here.
        val sendable = listOf(SCHOOL, MEDICINE, FOOD)

        // Unknown keys fall back to SCHOOL.
        fun of(raw: String) = entries.find { it.key == raw } ?: SCHOOL
    }
}
