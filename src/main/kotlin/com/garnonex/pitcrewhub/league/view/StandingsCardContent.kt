/*
 * Renders a padded row for a league card: a 48dp logo avatar, the league name in bold white, a
 * fixed light-gray hint line, and an edit icon button. The button's click handler writes the
 * league's current values into five state holders owned by the caller, so whatever reads them
 * starts from this league.
 */
package com.garnonex.pitcrewhub.league.view

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.unit.dp
import com.garnonex.pitcrewhub.league.model.League

/** Content of the League Standings parent card: logo, league name, subtitle, and edit button. */
@Composable
private fun ColumnScope.StandingsCardContent(
    league: League,
    editingLeague: MutableState<League?>,
    editLeagueName: MutableState<String>,
    editLeagueUploadedLogo: MutableState<String?>,
    editLeagueWebUrl: MutableState<String>,
    editLeagueErrorMsg: MutableState<String?>
) {
    Row(
        modifier = Modifier.padding(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        LeagueLogoAvatar(league.logoUrl, league.name, size = 48.dp)
        androidx.compose.foundation.layout.Spacer(modifier = Modifier.width(16.dp))
        // Weight 1f from the enclosing Row gives this column all width left after the avatar and
        // spacer, which pushes the edit button to the row's far end.
        androidx.compose.foundation.layout.Column(
            Modifier.weight(1f)
        ) {
            Text(
                text = league.name,
                color = Color.White,
                fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )
            androidx.compose.foundation.layout.Spacer(modifier = Modifier.height(2.dp))
            Text(
                text = "Tap to view standings & championships",
                color = Color.LightGray,
                style = MaterialTheme.typography.bodySmall
            )
        }
        IconButton(
            // Opens the edit form pre-filled with this league's data
            onClick = remember(league) {
                {
                    editingLeague.value = league
                    editLeagueName.value = league.name
                    // The uploaded logo is reset to null so an upload made for another league
                    // doesn't carry over, while a null logoUrl becomes an empty web URL field.
                    editLeagueUploadedLogo.value = null
                    editLeagueWebUrl.value = league.logoUrl.orEmpty()
                    // Clearing the error message stops an earlier failed edit from showing against
                    // this league.
                    editLeagueErrorMsg.value = null
                }
            },
            modifier = Modifier.pointerHoverIcon(PointerIcon.Hand)
        ) {
            Icon(Icons.Default.Edit, contentDescription = "Edit league", tint = Color.White)
        }
    }
}
