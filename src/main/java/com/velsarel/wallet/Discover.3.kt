/*
 * Renders category tiles and reports each choice through one callback that takes a category and a
 * kind, where null means none. The caller keeps the selection and passes it back in as active and
 * activeKind, which decide which tiles are highlighted. The top row holds an All tile followed by
 * one tile per Market.sections entry. A second row of service kinds appears beneath only under the
 * condition stated below.
 */
package com.velsarel.wallet

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Scrollable row of category tiles; under Services a second row offers the service kinds.
@Composable
internal fun CategoryTiles(active: String?, activeKind: String?, onPick: (String?, String?) -> Unit) {
    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start) {
        Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top) {
            // Highlighted only when no category is active; picking it clears both category and
            // kind.
            Tile(null, Sw.t("All"), active == null, 76) { onPick(null, null) }
            // A section without a kind matches any activeKind except "telehealth", while a section
            // with a kind needs an exact match. For example, with active "service" and activeKind
            // "telehealth", only a section whose kind is "telehealth" lights up.
            Market.sections.forEach { s ->
                val kindMatch =
                        if (s.kind == null) activeKind != "telehealth"
                        else (activeKind == s.kind)
                Tile(
                        Market.tile(s.category, s.kind),
                        Sw.t(s.label),
                        active == s.category && kindMatch,
                        76) { onPick(s.category, s.kind) }
            }
        }
        // Service-category kind tiles, shown when Services is active and the active kind
        // is not Telehealth. Picking the active kind again clears it.
        if (active == "service" && activeKind != "telehealth") {
            Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top) {
                // Each slug is used both to look up the tile and as the kind passed to onPick.
                Market.serviceKinds.forEach { (slug, label) ->
                    Tile(
                            Market.tile("service", slug),
                            Sw.t(label),
                            activeKind == slug,
                            64) {
                        // The category stays "service" even when the kind is cleared, so the
                        // second row remains visible.
                        val picked = if (activeKind == slug) null else slug
                        onPick("service", picked)
                    }
                }
            }
        }
    }
}
