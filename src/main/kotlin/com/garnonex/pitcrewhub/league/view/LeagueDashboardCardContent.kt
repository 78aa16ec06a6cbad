/*
 * Draws the body of one league card inside a caller's Column: a tappable row with the league's
 * logo, name and a hint line, and edit and delete icon buttons at its end. The card keeps no state
 * of its own. The dialog, form and error states belong to the caller and are only passed on to the
 * handler objects built for the two buttons.
 */
package com.garnonex.pitcrewhub.league.view

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.garnonex.pitcrewhub.league.model.League

/**
 * onNavigateToDetail takes a Long and is reached only through the NavigateToLeagueDetail handler,
 * never called directly here.
 */
@Composable
internal fun ColumnScope.LeagueDashboardCardContent(
    league: League,
    onNavigateToDetail: (Long) -> Unit,
    showEditDialog: MutableState<League?>,
    editLeagueName: MutableState<String>,
    editLeagueUploadedLogo: MutableState<String?>,
    editLeagueWebUrl: MutableState<String>,
    errorMsg: MutableState<String?>,
    showDeleteConfirm: MutableState<League?>,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = remember(league, onNavigateToDetail) { NavigateToLeagueDetail(league, onNavigateToDetail) })
            .padding(14.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The avatar gets both the logo URL and the name, and is drawn at 48 dp.
            LeagueLogoAvatar(league.logoUrl, league.name, 48.dp)
            Spacer(Modifier.width(16.dp))
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    league.name,
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium
                )
                Spacer(Modifier.height(2.dp))
                Text(
                    "Tap to view dashboard & seasons",
                    color = Color.LightGray,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top
        ) {
            IconButton(
                // Prefill the edit dialog with this league's data
                onClick = remember(league) { EditLeagueAction(league, showEditDialog, editLeagueName, editLeagueUploadedLogo, editLeagueWebUrl, errorMsg) }
            ) {
                Icon(Icons.Default.Edit, contentDescription = null)
            }
            // The delete handler receives only the league and showDeleteConfirm, and is remembered
            // per league like the edit handler.
            IconButton(onClick = remember(league) { DeleteLeagueAction(league, showDeleteConfirm) }) {
                Icon(Icons.Default.Delete, contentDescription = null)
            }
        }
    }
}
