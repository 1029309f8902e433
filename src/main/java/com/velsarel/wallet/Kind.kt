package com.velsarel.wallet

import androidx.compose.ui.graphics.vector.ImageVector

/** A tool tile: its label and icon, the category for picked media, an optional kind, and a campaign. */
data class Kind(
    val label: String, val icon: ImageVector, val category: String, val kind: String?,
    val campaign: Triple<String, String, String>,
)
