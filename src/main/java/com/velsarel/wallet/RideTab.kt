/*
 * Defines the ride feature's three tabs, each pairing a display label with a filled Material icon.
 */
package com.velsarel.wallet

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.EventSeat
import androidx.compose.material.icons.filled.Search
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Declaration order sets each entry's ordinal and its position in entries.
 */
enum class RideTab(val label: String, val icon: ImageVector) {
    FIND("Find", Icons.Filled.Search),
    TRIPS("My rides", Icons.Filled.EventSeat),
    DRIVE("Drive", Icons.Filled.DirectionsCar),
}
