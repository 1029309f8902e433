package com.velsarel.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Shared by the market screens (Discover, My store, Shop); the same two as the discover branch's
// DiscoverSheets.kt: once both are merged, one copy goes.

/** A market photo's address: full URLs as they are, stored paths on the wallet server. */
fun marketPhoto(p: String?): String? = when {
    p.isNullOrBlank() -> null
    p.startsWith("https://") || p.startsWith("http://") -> p
    else -> BuildConfig.VELSAREL_API.trimEnd('/') + "/" + p.trimStart('/')
}

/** A small choice pill; the picked one is filled. */
@Composable
fun ShopChip(label: String, selected: Boolean, onClick: () -> Unit) {
    Box(
        Modifier.heightIn(min = 36.dp).clip(CircleShape)
            .then(if (selected) Modifier.background(K.ink) else Modifier.border(1.dp, K.text.copy(alpha = 0.2f), CircleShape))
            .press(label, Role.RadioButton, onClick = onClick).padding(horizontal = 14.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) { T(label, 14, FontWeight.SemiBold, if (selected) K.onInk else K.text) }
}
