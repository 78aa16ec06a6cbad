/*
 * Draws one championship as a row inside a caller's Column: an amber list icon, a 16dp gap, then a
 * left-aligned column with the championship name and, when present, its description. The class
 * holds only the championship and exposes `invoke` as an extension on ColumnScope, so it can be
 * called only from inside a Column's content lambda within a composable.
 */
package com.garnonex.pitcrewhub.league.view

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.filled.List
import androidx.compose.ui.unit.dp

internal class ChampionshipCardContent(
    private val champ: com.garnonex.pitcrewhub.league.model.Championship,
) {
    @androidx.compose.runtime.Composable
    operator fun androidx.compose.foundation.layout.ColumnScope.invoke() {
        // The 16dp padding applies on all four sides, around both the icon and the text.
        val rowModifier = androidx.compose.ui.Modifier.padding(16.dp)
        // Vertical centering keeps the icon level with the middle of the text block, whether it
        // shows one line or two.
        val rowVerticalAlignment = androidx.compose.ui.Alignment.CenterVertically

        val colHorizontalAlignment = androidx.compose.ui.Alignment.Start

        androidx.compose.foundation.layout.Row(
                modifier = rowModifier,
                verticalAlignment = rowVerticalAlignment
        ) {
            // A null content description marks the icon as decorative for accessibility; the name
            // text carries the meaning.
            androidx.compose.material3.Icon(
                    imageVector = androidx.compose.material.icons.Icons.Default.List,
                    contentDescription = null,
                    tint = androidx.compose.ui.graphics.Color(0xFFF59E0B)
            )
            androidx.compose.foundation.layout.Spacer(
                    modifier = androidx.compose.ui.Modifier.width(16.dp)
            )
            androidx.compose.foundation.layout.Column(
                    horizontalAlignment = colHorizontalAlignment
            ) {
                androidx.compose.material3.Text(
                        text = champ.name,
                        color = androidx.compose.ui.graphics.Color.White,
                        style = androidx.compose.material3.MaterialTheme.typography.titleMedium,
                        fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold
                )
                // Copied to a local so the null check can smart-cast it; when it is null, no
                // second Text is emitted and only the name shows.
                val desc = champ.description
                if (desc != null) {
                    androidx.compose.material3.Text(
                            text = desc,
                            color = androidx.compose.ui.graphics.Color.LightGray,
                            style = androidx.compose.material3.MaterialTheme.typography.bodyMedium
                    )
                }
            }
        }
    }
}
