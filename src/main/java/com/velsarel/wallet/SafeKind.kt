/*
 * Describes each vault document kind by a lowercase id, a display title, an outlined Material icon
 * and a Palette tint. The companion lookup turns an id string back into a kind and never returns
 * null.
 */
package com.velsarel.wallet

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountBalance
import androidx.compose.material.icons.outlined.Badge
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.DirectionsCar
import androidx.compose.material.icons.outlined.Favorite
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material.icons.outlined.School
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/** Safe document kinds with their icon and tint. */
enum class SafeKind(val id: String, val title: String, val icon: ImageVector, val fill: Color) {
    PASSPORT("passport", "Passport", Icons.Outlined.Public, Palette.indigo),
    NIDA("nida", "National ID (NIDA)", Icons.Outlined.Badge, Palette.green),
    DRIVING("driving", "Driving licence", Icons.Outlined.DirectionsCar, Palette.orange),
    TIN("tin", "TIN certificate", Icons.Outlined.AccountBalance, Palette.indigo),
    BIRTH("birth", "Birth certificate", Icons.Outlined.Favorite, Palette.pink),
    /**
     * VOTER uses the same Badge icon and green tint as NIDA, so only the title tells these two
     * apart.
     */
    VOTER("voter", "Voter's card", Icons.Outlined.Badge, Palette.green),
    EDUCATION("education", "Certificate or diploma", Icons.Outlined.School, Palette.pink),
    OTHER("other", "Other document", Icons.Outlined.Description, Palette.orange);

    companion object {
        /**
         * The match is exact and case-sensitive, so "Passport" or an unknown id like "visa" falls
         * back to OTHER.
         */
        fun of(id: String): SafeKind = entries.firstOrNull { it.id == id } ?: OTHER
    }
}
