/*
 * Draws the body of a league card as one horizontal row with a logo avatar, a text column and a
 * trailing chevron. The text column stacks the league name beside a role badge above a fixed hint
 * line. The class only reads the league and role given at construction and keeps no state of its
 * own. Content must be called inside a Column scope.
 */
package com.garnonex.pitcrewhub.league.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garnonex.pitcrewhub.league.model.League

/**
 * Both values are read-only; the role string is handed to RoleBadge unchanged.
 */
internal class LeagueCardBody(
    private val league: League,
    private val role: String
) {
    /**
     * Declared on ColumnScope, so it can only be called from inside a Column, such as a card's
     * content slot.
     */
    @Composable
    fun ColumnScope.Content() {
        // Vertical centering lines up the avatar, text column and chevron on their middles, so a
        // taller text column does not shift the avatar to the top.
        Row(
            modifier = Modifier.padding(14.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            LeagueLogoAvatar(logoUrl = league.logoUrl, leagueName = league.name, size = 48.dp)
            Spacer(Modifier.width(16.dp))

            // weight(1f) gives this column all width left after the 48dp avatar, spacer and
            // chevron, keeping the chevron pinned to the right edge.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Centering here keeps the badge level with the middle of the title, even though
                // the two differ in height.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // No maxLines or overflow is set, so a long league name wraps onto more lines
                    // instead of being cut off.
                    Text(
                        text = league.name,
                        color = Color.White,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium
                    )
                    Spacer(Modifier.width(8.dp))
                    RoleBadge(role)
                }
                Spacer(Modifier.height(2.dp))
                // This hint is the same for every league and does not use the league or role
                // values.
                Text(
                    "Tap to manage division tiers & driver assignments",
                    color = Color.LightGray,
                    style = MaterialTheme.typography.bodySmall
                )
            }

            // Screen readers announce "Select" for this icon.
            Icon(Icons.Default.ChevronRight, contentDescription = "Select", tint = Color(0xFF94A3B8))
        }
    }
}
