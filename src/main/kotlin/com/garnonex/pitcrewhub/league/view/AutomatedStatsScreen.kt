/*
 * Shows a league's seasons (championships) with six stat cards, a dialog that creates a season,
 * and a dialog that shares the stats to Discord. Data flows through three chained effects: leagues
 * load once, a league choice loads its championships, and a championship choice runs
 * loadSeasonStats. loadSeasonStats receives the stat MutableState holders and writes them
 * directly. Every value lives in remembered state inside AutomatedStatsScreen, and the helpers
 * called from here get those holders instead of returning values. Work started from button clicks
 * runs in rememberCoroutineScope, so it is tied to this screen's time in composition.
 */
package com.garnonex.pitcrewhub.league.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garnonex.pitcrewhub.discord.DiscordShareDialog
import com.garnonex.pitcrewhub.league.model.Championship
import com.garnonex.pitcrewhub.league.model.League
import com.garnonex.pitcrewhub.league.model.RaceResult
import com.garnonex.pitcrewhub.league.service.LeagueApiService
import kotlinx.coroutines.launch

/** Create a season (championship) in a league, see its stats worked out from the results, and share them to Discord. */
@Composable
fun AutomatedStatsScreen(service: LeagueApiService, onBack: () -> Unit) {
    val apiService = service
    val coroutineScope = rememberCoroutineScope()
    // getAllLeagues returns an empty list on any failed status, so a failed load and a user with
    // no leagues look the same here.
    val leagues = remember { mutableStateOf<List<League>>(emptyList()) }
    val selectedLeague = remember { mutableStateOf<League?>(null) }
    val championships = remember { mutableStateOf<List<Championship>>(emptyList()) }
    val selectedChampionship = remember { mutableStateOf<Championship?>(null) }
    // These holders back the create-season dialog and are all handed to createChampionshipAction,
    // which can change the list, the selection, the error text and whether the dialog stays open.
    val showCreateChampDialog = remember { mutableStateOf(false) }
    val newChampName = remember { mutableStateOf("") }
    val newChampDesc = remember { mutableStateOf("") }
    val isCreatingChamp = remember { mutableStateOf(false) }
    val champErrorMsg = remember { mutableStateOf<String?>(null) }

    // The stat holders start at 0 and "". Names stay "" until loadSeasonStats fills them, and the
    // cards show "–" for an empty name.
    val totalRaces = remember { mutableStateOf(0) }
    val totalDrivers = remember { mutableStateOf(0) }
    val leaderName = remember { mutableStateOf("") }
    val leaderPoints = remember { mutableStateOf(0) }
    val poleKingName = remember { mutableStateOf("") }
    val poleKingCount = remember { mutableStateOf(0) }
    val speedDemonName = remember { mutableStateOf("") }
    val speedDemonCount = remember { mutableStateOf(0) }
    val cleanestDriverName = remember { mutableStateOf("") }
    val cleanestDriverPenalties = remember { mutableStateOf(0) }
    val showShareDialog = remember { mutableStateOf(false) }
    val shareMessage = remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, this runs once while the screen stays in composition. It selects the first
    // league, or null when none came back, and a null league stops the next effect from loading
    // anything.
    LaunchedEffect(Unit) {
        leagues.value = apiService.getAllLeagues()
        selectedLeague.value = leagues.value.firstOrNull()
    }
    // Keyed on the selected league, this restarts and cancels any earlier run whenever the
    // selection changes. It returns early when there is no league or its id is null. It picks the
    // last championship in the server's order, so [A, B, C] selects C, and an empty list leaves
    // the selection null.
    LaunchedEffect(selectedLeague.value) {
        val leagueId = selectedLeague.value?.id ?: return@LaunchedEffect
        championships.value = apiService.getChampionships(leagueId)
        selectedChampionship.value = championships.value.lastOrNull()
    }
    // The share message is cleared first, so a result from sharing an earlier season is not shown
    // next to the newly chosen one.
    LaunchedEffect(selectedChampionship.value) {
        val champId = selectedChampionship.value?.id ?: return@LaunchedEffect
        shareMessage.value = null
        loadSeasonStats(apiService, champId, totalRaces, totalDrivers, leaderName, leaderPoints, poleKingName, poleKingCount,
            speedDemonName, speedDemonCount, cleanestDriverName, cleanestDriverPenalties)
    }

    Column(modifier = Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Seasons", color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall, modifier = Modifier.weight(1f))
            TextButton(onClick = onBack) { Text("Back", color = Color.LightGray) }
        }
        // The message sits above the league picker, which still renders even with an empty list.
        if (leagues.value.isEmpty()) Text("No leagues yet. Create one first.", color = Color.LightGray)
        ChipPicker(leagues.value, selectedLeague.value, { it.name }) { selectedLeague.value = it }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ChipPicker(championships.value, selectedChampionship.value, { it.name }) { selectedChampionship.value = it }
            // The button appears only once a league is selected, because the new season is created
            // under that league. Its click clears the name, description and error before opening,
            // so text from an earlier attempt does not carry over.
            if (selectedLeague.value != null) {
                Button(
                    onClick = { newChampName.value = ""; newChampDesc.value = ""; champErrorMsg.value = null; showCreateChampDialog.value = true },
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFF59E0B), contentColor = Color.Black)
                ) { Text("Create Season") }
            }
        }
        // The stats, description and share button render only while a championship is selected, so
        // sharing cannot start without one.
        selectedChampionship.value?.let { champ ->
            champ.description?.let { Text(it, color = Color.LightGray) }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                StatCard("Races", totalRaces.value.toString(), Modifier.weight(1f))
                StatCard("Drivers", totalDrivers.value.toString(), Modifier.weight(1f))
                // Only the name falls back to "–". The points line still renders, for example "0
                // pts" before any stats arrive.
                StatCard("Leader", leaderName.value.ifEmpty { "–" }, Modifier.weight(1f), "${leaderPoints.value} pts")
            }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                StatCard("Pole King", poleKingName.value.ifEmpty { "–" }, Modifier.weight(1f), "${poleKingCount.value} poles")
                StatCard("Speed Demon", speedDemonName.value.ifEmpty { "–" }, Modifier.weight(1f), "${speedDemonCount.value} fastest laps")
                StatCard("Cleanest Driver", cleanestDriverName.value.ifEmpty { "–" }, Modifier.weight(1f), "${cleanestDriverPenalties.value} penalty pts")
            }
            Button(
                onClick = { showShareDialog.value = true },
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF5865F2), contentColor = Color.White)
            ) { Text("Share to Discord") }
            shareMessage.value?.let { Text(it, color = Color.LightGray) }
        }
    }

    // Create is enabled only for a non-blank name while isCreatingChamp is false, which blocks a
    // second submit while one is in progress. Dismissing or cancelling only hides the dialog, and
    // the typed text stays until the next open.
    if (showCreateChampDialog.value) {
        AlertDialog(
            onDismissRequest = { showCreateChampDialog.value = false },
            title = { Text("Create a Season") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    OutlinedTextField(colors = leagueFieldColors(), value = newChampName.value, onValueChange = { newChampName.value = it }, label = { Text("Season name") }, singleLine = true)
                    OutlinedTextField(colors = leagueFieldColors(), value = newChampDesc.value, onValueChange = { newChampDesc.value = it }, label = { Text("Description (optional)") })
                    champErrorMsg.value?.let { Text(it, color = Color.Red) }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        coroutineScope.launch {
                            // The call runs in the screen's coroutine scope, so it is cancelled if
                            // the screen leaves composition.
                            createChampionshipAction(apiService, isCreatingChamp, selectedLeague, newChampName, newChampDesc, championships, selectedChampionship, showCreateChampDialog, champErrorMsg)
                        }
                    },
                    enabled = newChampName.value.isNotBlank() && !isCreatingChamp.value
                ) { Text("Create", color = Color(0xFFF59E0B)) }
            },
            dismissButton = { TextButton(onClick = { showCreateChampDialog.value = false }) { Text("Cancel", color = Color.LightGray) } },
            containerColor = Color(0xFF1E293B),
            titleContentColor = Color.White,
            textContentColor = Color.LightGray
        )
    }

    // The dialog collects a channel id and hands it back with an onResult callback. The share runs
    // on the screen's coroutine scope.
    if (showShareDialog.value) {
        DiscordShareDialog(
            title = "Share ${selectedChampionship.value?.name} Stats",
            onDismissRequest = { showShareDialog.value = false },
            onConfirmShare = { channelId, onResult ->
                coroutineScope.launch {
                    // The wrapper passes ok back to the dialog first and then sets the status line
                    // under the share button, "Shared to Discord." or "Sharing to Discord
                    // failed.".
                    shareLeagueStats(channelId, { ok -> onResult(ok); shareMessage.value = if (ok) "Shared to Discord." else "Sharing to Discord failed." },
                        selectedLeague, selectedChampionship, totalRaces, totalDrivers, leaderName, leaderPoints, poleKingName, poleKingCount,
                        speedDemonName, speedDemonCount, cleanestDriverName, cleanestDriverPenalties)
                }
            }
        )
    }
}

/**
 * Draws one card with a small grey label, a bold white value and an optional amber detail line,
 * which is omitted when detail is null.
 */
@Composable
private fun StatCard(label: String, value: String, modifier: Modifier, detail: String? = null) {
    Card(modifier = modifier, colors = CardDefaults.cardColors(containerColor = Color(0xFF1E293B))) {
        Column(modifier = Modifier.fillMaxWidth().padding(12.dp)) {
            Text(label, color = Color.LightGray, style = MaterialTheme.typography.labelMedium)
            Text(value, color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
            detail?.let { Text(it, color = Color(0xFFF59E0B)) }
        }
    }
}
