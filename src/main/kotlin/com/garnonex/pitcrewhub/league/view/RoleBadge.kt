/*
 * Draws a small rounded slate badge with light text for a league role.
 */
package com.garnonex.pitcrewhub.league.view

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnonex.pitcrewhub.league.model.LeagueRole

/** The user's role in a league, as its badge text. */
@Composable
internal fun RoleBadge(role: String) {
    Surface(shape = RoundedCornerShape(4.dp), color = Color(0xFF334155)) {
        // The raw role string is never shown; only the badge text that LeagueRole.fromString maps
        // it to appears.
        Text(LeagueRole.fromString(role).badge, modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp), color = Color.White, fontSize = 11.sp)
    }
}
