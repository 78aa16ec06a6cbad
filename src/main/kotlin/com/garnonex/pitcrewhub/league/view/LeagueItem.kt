/*
 * Wraps one league in a full-width dark card and passes every argument on unchanged to
 * LeagueDashboardCardContent. The state holders go in as MutableState objects rather than values,
 * so any write made through them inside the card content reaches the caller that owns them.
 */
package com.garnonex.pitcrewhub.league.view

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.garnonex.pitcrewhub.league.model.League

/** One league row of the dashboard: a card whose content opens the detail screen or the edit and delete dialogs. */
@Composable
internal fun LeagueItem(
    league: League,
    onNavigateToDetail: (Long) -> Unit,
    showEditDialog: MutableState<League?>,
    editLeagueName: MutableState<String>,
    editLeagueUploadedLogo: MutableState<String?>,
    editLeagueWebUrl: MutableState<String>,
    errorMsg: MutableState<String?>,
    showDeleteConfirm: MutableState<League?>,
) {
    // The container colour is the same dark slate the other league cards use, so dashboard rows
    // match them.
    Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Color(0xFF1E293B))) {
        // Arguments are passed by position in parameter order, and several holders share a type,
        // such as editLeagueName and editLeagueWebUrl, so reordering either list would swap them
        // without a compile error.
        LeagueDashboardCardContent(league, onNavigateToDetail, showEditDialog, editLeagueName, editLeagueUploadedLogo, editLeagueWebUrl, errorMsg, showDeleteConfirm)
    }
}
