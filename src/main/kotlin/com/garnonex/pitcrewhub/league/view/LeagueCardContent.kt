/*
 * Lays out one league as a horizontal card row: a 48 dp logo avatar, a column with the league name
 * and a hint line, and an edit icon button at the end. The five MutableState holders are never
 * read here; they are only passed on to the EditLeagueAction built for the button's click.
 */
package com.garnonex.pitcrewhub.league.view

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garnonex.pitcrewhub.league.model.League

/**
 * Card content for a single league: logo, name, hint text and an edit button.
 */
@Composable
private fun LeagueCardContent(
    league: League,
    editingLeagueDelegate: MutableState<League?>,
    editLeagueNameDelegate: MutableState<String>,
    editLeagueUploadedLogoDelegate: MutableState<String?>,
    editLeagueWebUrlDelegate: MutableState<String>,
    editLeagueErrorMsgDelegate: MutableState<String?>
) {
    Row(
        modifier = Modifier.padding(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        LeagueLogoAvatar(
            league.logoUrl,
            league.name,
            48.dp
        )
        Spacer(modifier = Modifier.width(16.dp))
        // weight(1f) gives this column all the width left after the avatar, spacer and button,
        // which keeps the edit button pinned to the row's right end.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = league.name,
                style = MaterialTheme.typography.titleMedium,
                color = Color.White,
                fontWeight = FontWeight.Bold
            )
            Spacer(modifier = Modifier.height(2.dp))
            Text(
                text = "Tap to view championships & events",
                style = MaterialTheme.typography.bodySmall,
                color = Color.LightGray
            )
        }
        IconButton(
            onClick = remember(league) {
                EditLeagueAction(
                    league,
                    editingLeagueDelegate,
                    editLeagueNameDelegate,
                    editLeagueUploadedLogoDelegate,
                    editLeagueWebUrlDelegate,
                    editLeagueErrorMsgDelegate
                )
            },
            modifier = Modifier.pointerHoverIcon(PointerIcon.Hand)
        ) {
            Icon(
                Icons.Default.Edit,
                contentDescription = "Edit league"
            )
        }
    }
}
