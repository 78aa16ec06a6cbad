package com.garnonex.pitcrewhub.league.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.unit.dp

import com.garnonex.pitcrewhub.league.model.Championship
import com.garnonex.pitcrewhub.league.model.League

// One row per league; selecting a row selects the league, editing fills the edit-dialog state.
private fun LazyListScope.leagueItems(
    leagues: MutableState<List<League>>,
    selectedLeague: MutableState<League?>,
    editingLeague: MutableState<League?>,
    editLeagueName: MutableState<String>,
    editLeagueUploadedLogo: MutableState<ByteArray?>,
    editLeagueWebUrl: MutableState<String>,
    editLeagueErrorMsg: MutableState<String?>
) {
    // A row is highlighted when its League equals the current selection, so highlighting follows
    // League's own equality. Edit clears any uploaded logo and old error so leftovers from an
    // earlier dialog never show. A null web URL becomes an empty string for the text field.
    items(getLeagues(leagues)) { league ->
        LeagueListItem(
            league = league,
            isSelected = league == getSelectedLeague(selectedLeague),
            onClick = { setSelectedLeague(selectedLeague, league) },
            onEditClick = {
                editingLeague.value = league
                editLeagueName.value = league.name
                editLeagueUploadedLogo.value = null
                editLeagueWebUrl.value = league.webUrl ?: ""
                editLeagueErrorMsg.value = null
            }
        )
    }
}

@Composable
private fun ColumnScope.noLeaguesContent(
    showCreateLeagueDialog: MutableState<Boolean>
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            "No leagues found yet.",
            color = Color.LightGray,
            style = MaterialTheme.typography.bodyLarge
        )
        Spacer(Modifier.height(16.dp))
        // Only sets the flag; the dialog reacts to showCreateLeagueDialog. The hand icon appears
        // only when a pointer hovers.
        Button(
            onClick = { showCreateLeagueDialog.value = true },
            colors = ButtonDefaults.buttonColors(
                containerColor = Color(0xFFF59E0B),
                contentColor = Color.White
            ),
            modifier = Modifier.pointerHoverIcon(PointerIcon.Hand)
        ) {
            Text("Create New League")
        }
    }
}

/**
 * These getters only read value; a read during composition makes the caller recompose on later
 * writes.
 */
private fun getLeagues(leagues: MutableState<List<League>>): List<League> = leagues.value

/**
 * Replaces the whole list. Compose sees the assignment to value, so readers recompose; changing
 * the old list in place would not notify them.
 */
internal fun setLeagues(leagues: MutableState<List<League>>, list: List<League>) {
    leagues.value = list
}

private fun getChampionships(championships: MutableState<List<Championship>>): List<Championship> =
    championships.value

private fun setChampionships(championships: MutableState<List<Championship>>, list: List<Championship>) {
    championships.value = list
}

internal fun getSelectedLeague(selectedLeague: MutableState<League?>): League? = selectedLeague.value

/**
 * Passing null clears the selection, so no row is highlighted.
 */
internal fun setSelectedLeague(selectedLeague: MutableState<League?>, league: League?) {
    selectedLeague.value = league
}

private fun getSelectedChampionship(selectedChampionship: MutableState<Championship?>): Championship? =
    selectedChampionship.value

internal fun setSelectedChampionship(
    selectedChampionship: MutableState<Championship?>,
    championship: Championship?
) {
    // Passing null clears the championship selection.
    selectedChampionship.value = championship
}

private fun isLoadingLeagues(isLoadingLeagues: MutableState<Boolean>): Boolean = isLoadingLeagues.value

private fun setLoadingLeagues(isLoadingLeagues: MutableState<Boolean>, value: Boolean) {
    isLoadingLeagues.value = value
}

private fun isLoadingChampionships(isLoadingChampionships: MutableState<Boolean>): Boolean =
    isLoadingChampionships.value

private fun setLoadingChampionships(isLoadingChampionships: MutableState<Boolean>, value: Boolean) {
    isLoadingChampionships.value = value
}
