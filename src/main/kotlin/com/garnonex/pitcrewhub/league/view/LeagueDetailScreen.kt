/*
 * Shows a league's championships in Compose, lets the user rename, redescribe or delete them, and
 * opens per-tier standings for a tapped championship. LeagueDetailScreen loads the list once per
 * leagueId through LeagueApiService and keeps dialog state in remembered variables. While a
 * championship is selected, its whole content is swapped for ChampionshipStandingsScreen, whose
 * back callback clears the selection. The standings screen loads tiers and race types, preselects
 * the first tier, and recomputes standings through computeStandings whenever the chosen tier
 * changes. computeStandings sums points per driver from race results and each race type's JSON
 * points table, which parsePointsMap decodes.
 */
package com.garnonex.pitcrewhub.league.view

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garnonex.pitcrewhub.league.model.Championship
import com.garnonex.pitcrewhub.league.model.ChampionshipTier
import com.garnonex.pitcrewhub.league.model.RaceType
import com.garnonex.pitcrewhub.league.service.LeagueApiService
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

@Composable
fun LeagueDetailScreen(leagueId: Long, apiService: LeagueApiService, onBack: () -> Unit) {
    // Coroutines launched from the dialog buttons run in this scope, so they are cancelled if this
    // screen leaves composition.
    val scope = rememberCoroutineScope()
    var championships by remember { mutableStateOf<List<Championship>>(emptyList()) }
    // Starts true so the spinner shows until the first fetch finishes.
    var isLoading by remember { mutableStateOf(true) }
    
    // A non-null value replaces the whole list UI with the standings screen, and null shows the
    // list again.
    var selectedChampionship by remember { mutableStateOf<Championship?>(null) }
    
    // Management State
    var showEditDialog by remember { mutableStateOf<Championship?>(null) }
    var showDeleteConfirm by remember { mutableStateOf<Championship?>(null) }
    // These are filled from the chosen championship by the Edit button before the dialog opens, so
    // the text fields start from the current values.
    var editName by remember { mutableStateOf("") }
    var editDesc by remember { mutableStateOf("") }
    // Both dialogs share this message, which is why every dismiss or cancel path resets it to
    // null: a stale error from one dialog would otherwise show in the next.
    var errorMsg by remember { mutableStateOf<String?>(null) }

    // Keyed on leagueId only, so returning from the standings screen does not refetch: this
    // composable stays in composition and keeps its remembered list.
    LaunchedEffect(leagueId) {
        championships = apiService.getChampionships(leagueId)
        isLoading = false
    }

    // Only one branch is composed at a time, and the lambda is the standings screen's onBack,
    // which returns to the list.
    if (selectedChampionship != null) {
        ChampionshipStandingsScreen(selectedChampionship!!, apiService) {
            selectedChampionship = null
        }
    } else {
        Scaffold(
            containerColor = Color(0xFF0F172A)
        ) { padding ->
            // Edit Dialog
            if (showEditDialog != null) {
                AlertDialog(
                    onDismissRequest = { showEditDialog = null; errorMsg = null },
                    title = { Text("Edit Championship") },
                    text = {
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            OutlinedTextField(
                                value = editName,
                                onValueChange = { editName = it },
                                label = { Text("Name") },
                                colors = OutlinedTextFieldDefaults.colors(
                                    focusedTextColor = Color.White,
                                    unfocusedTextColor = Color.White,
                                    cursorColor = Color(0xFFF59E0B),
                                    focusedBorderColor = Color(0xFFF59E0B)
                                )
                            )
                            OutlinedTextField(
                                value = editDesc,
                                onValueChange = { editDesc = it },
                                label = { Text("Description") },
                                colors = OutlinedTextFieldDefaults.colors(
                                    focusedTextColor = Color.White,
                                    unfocusedTextColor = Color.White,
                                    cursorColor = Color(0xFFF59E0B),
                                    focusedBorderColor = Color(0xFFF59E0B)
                                )
                            )
                            if (errorMsg != null) {
                                Text(errorMsg!!, color = Color.Red, style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    },
                    confirmButton = {
                        TextButton(onClick = {
                            scope.launch {
                                errorMsg = null
                                try {
                                    // copy keeps the id, so the result can be matched back to its
                                    // list entry.
                                    val updated = showEditDialog!!.copy(name = editName, description = editDesc)
                                    val result = apiService.updateChampionship(updated)
                                    // A null result counts as failure, so the dialog stays open
                                    // with a message instead of closing.
                                    if (result != null) {
                                        // Replaces by id in place, keeping list order, with no
                                        // refetch. For example, [A(id 1), B(id 2)] with a result
                                        // of id 2 becomes [A, B'].
                                        championships = championships.map { if (it.id == result.id) result else it }
                                        showEditDialog = null
                                    } else {
                                        errorMsg = "Update failed"
                                    }
                                } catch (e: Exception) {
                                    errorMsg = e.message
                                }
                            }
                        }) { Text("Save", color = Color(0xFFF59E0B)) }
                    },
                    dismissButton = {
                        TextButton(onClick = { showEditDialog = null; errorMsg = null }) { Text("Cancel", color = Color.LightGray) }
                    },
                    containerColor = Color(0xFF1E293B)
                )
            }

            // Delete Dialog
            if (showDeleteConfirm != null) {
                AlertDialog(
                    onDismissRequest = { showDeleteConfirm = null; errorMsg = null },
                    title = { Text("Delete Championship?") },
                    text = {
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text("Are you sure you want to delete '${showDeleteConfirm!!.name}'?\nThis will cascade and delete all tiers, race events, and results in this championship.", color = Color.LightGray)
                            if (errorMsg != null) {
                                Text(errorMsg!!, color = Color.Red, style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    },
                    confirmButton = {
                        TextButton(onClick = {
                            scope.launch {
                                errorMsg = null
                                try {
                                    // The list is only changed after the service reports success.
                                    // Otherwise the dialog stays open with an error.
                                    if (apiService.deleteChampionship(leagueId, showDeleteConfirm!!.id!!)) {
                                        // Removes the entry locally by id rather than reloading
                                        // the list.
                                        championships = championships.filter { it.id != showDeleteConfirm!!.id }
                                        showDeleteConfirm = null
                                    } else {
                                        errorMsg = "Delete failed"
                                    }
                                } catch (e: Exception) {
                                    errorMsg = e.message
                                }
                            }
                        }) { Text("Delete", color = Color.Red) }
                    },
                    dismissButton = {
                        TextButton(onClick = { showDeleteConfirm = null; errorMsg = null }) { Text("Cancel", color = Color.LightGray) }
                    },
                    containerColor = Color(0xFF1E293B)
                )
            }

            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .padding(16.dp)
            ) {
                Text("Championships", color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineMedium)
                Spacer(modifier = Modifier.height(16.dp))
                
                // There are three states: loading, loaded but empty, and the list.
                if (isLoading) {
                    CircularProgressIndicator(modifier = Modifier.align(Alignment.CenterHorizontally), color = Color(0xFFF59E0B))
                } else if (championships.isEmpty()) {
                    Text("No championships found for this league.", color = Color.LightGray)
                } else {
                    LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        // Tapping the card opens standings, while the Edit and Delete buttons
                        // inside handle their own clicks.
                        items(championships) { champ ->
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable { selectedChampionship = champ }
                                    .padding(12.dp)
                            ) {
                                Text(champ.name, color = Color.White, fontWeight = FontWeight.Bold)
                                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                    // A null description becomes an empty string, so the text
                                    // field always has a value.
                                    TextButton(onClick = {
                                        editName = champ.name
                                        editDesc = champ.description ?: ""
                                        showEditDialog = champ
                                    }) { Text("Edit") }
                                    TextButton(onClick = { showDeleteConfirm = champ }) { Text("Delete") }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shows summed points per driver for one tier at a time, with filter chips to switch tiers. The
 * back button calls onBack.
 */
@Composable
fun ChampionshipStandingsScreen(championship: Championship, apiService: LeagueApiService, onBack: () -> Unit) {
    var tiers by remember { mutableStateOf<List<ChampionshipTier>>(emptyList()) }
    var raceTypes by remember { mutableStateOf<List<RaceType>>(emptyList()) }
    var isLoading by remember { mutableStateOf(true) }
    
    var selectedTier by remember { mutableStateOf<ChampionshipTier?>(null) }
    var standings by remember { mutableStateOf<List<Pair<String, Int>>>(emptyList()) }

    // Keyed on the championship id. When the id is null it returns before loading anything. Tiers
    // and race types are fetched one after the other.
    LaunchedEffect(championship.id) {
        val champId = championship.id ?: return@LaunchedEffect
        tiers = apiService.getTiers(champId)
        raceTypes = apiService.getRaceTypes(champId)
        // The order matters: raceTypes is assigned before selectedTier changes, so the standings
        // effect triggered by this tier sees the loaded race types. An empty tier list leaves
        // selectedTier null and no standings are computed.
        selectedTier = tiers.firstOrNull()
        isLoading = false
    }
    
    // Reruns each time a chip changes selectedTier. Until the new total arrives, the previous
    // tier's standings remain on screen.
    LaunchedEffect(selectedTier) {
        val champId = championship.id ?: return@LaunchedEffect
        if (selectedTier == null) return@LaunchedEffect
        standings = computeStandings(apiService, champId, selectedTier!!, raceTypes)
    }

    Scaffold(
        containerColor = Color(0xFF0F172A)
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp)
        ) {
            Button(
                onClick = onBack,
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1E293B), contentColor = Color.White)
            ) { Text("Back") }
            Spacer(modifier = Modifier.height(16.dp))
            Text("${championship.name} - Standings", color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
            Spacer(modifier = Modifier.height(16.dp))
            
            if (isLoading) {
                CircularProgressIndicator(modifier = Modifier.align(Alignment.CenterHorizontally), color = Color(0xFFF59E0B))
            } else if (tiers.isNotEmpty()) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    tiers.forEach { tier ->
                        FilterChip(
                            selected = selectedTier == tier,
                            onClick = { selectedTier = tier },
                            label = { Text(tier.name) },
                            colors = FilterChipDefaults.filterChipColors(
                                containerColor = Color(0xFF1E293B),
                                labelColor = Color.White,
                                selectedContainerColor = Color(0xFFF59E0B),
                                selectedLabelColor = Color.White
                            )
                        )
                    }
                }
                
                Spacer(modifier = Modifier.height(16.dp))
                
                if (standings.isEmpty()) {
                    Text("No results available for this tier yet.", color = Color.LightGray)
                } else {
                    LazyColumn {
                        // The rank is the list position plus one, so tied drivers still get
                        // consecutive ranks in sorted order.
                        items(standings.size) { index ->
                            val (driver, points) = standings[index]
                            Row(
                                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.Top
                            ) {
                                // Each entry's driver value is the discordId key that
                                // computeStandings totals by.
                                Text("${index + 1}. Discord User: $driver", color = Color.White)
                                Text("$points pts", color = Color(0xFFF59E0B), fontWeight = FontWeight.Bold)
                            }
                            HorizontalDivider(color = Color.White.copy(alpha = 0.1f))
                        }
                    }
                }
            } else {
                Text("No tiers found for this championship.", color = Color.LightGray)
            }
        }
    }
}

/**
 * Decodes a JSON object whose keys are finishing positions and whose values are points, so
 * {"1":25,"2":18} becomes {1=25, 2=18}. A value that is not an integer scores 0. Any failure, such
 * as invalid JSON, a non-object root or a non-numeric key, yields an empty map, and then every
 * position scores 0 from the table.
 */
internal fun parsePointsMap(jsonString: String): Map<Int, Int> {
    return try {
        val jsonObj = Json.parseToJsonElement(jsonString).jsonObject
        jsonObj.entries.associate { 
            it.key.toInt() to (it.value.jsonPrimitive.intOrNull ?: 0) 
        }
    } catch (e: Exception) {
        emptyMap()
    }
}


/**
 * Totals each driver's points in one tier over every race of the championship: the race type's
 * table for the finishing position, plus pole and fastest-lap points, less penalty points. Highest
 * total first.
 */
internal suspend fun computeStandings(
    apiService: LeagueApiService,
    champId: Long,
    selectedTier: ChampionshipTier,
    raceTypes: List<RaceType>
): List<Pair<String, Int>> {
    
    // Events are fetched once for the championship, and then results are fetched once per event
    // for the chosen tier.
    val events = apiService.getRaceEvents(champId)
    
    // mutableMapOf keeps insertion order, so drivers are listed in the order they first appear in
    // results.
    val pointsMap = mutableMapOf<String, Int>()
    for (event in events) {
        // Events without an id cannot be queried for results and are skipped.
        val eventId = event.id ?: continue
        val results = apiService.getRaceResults(eventId, selectedTier.id!!)
        // If no race type matches the event, the table is empty and the bonus lookups below add 0,
        // so only penalties count for that event.
        val type = raceTypes.find { it.id == event.raceTypeId }
        val pointsTable = if (type != null) parsePointsMap(type.pointsMapJson) else emptyMap()
        
        for (result in results) {
            // Example: a finish in position 1 with a table value of 25, plus fastest lap worth 1
            // and pole worth 3, less 5 penalty points, gives 25 + 1 + 3 - 5 = 24. A position
            // missing from the table scores 0, and an event total can be negative.
            var points = pointsTable[result.position] ?: 0
            if (result.fastestLap) points += type?.fastestLapPoints ?: 0
            if (result.polePosition) points += type?.polePoints ?: 0
            points -= result.penaltyPoints
            
            // Adds this event's points to the driver's running total, starting from 0 the first
            // time a discordId appears.
            pointsMap[result.discordId] = (pointsMap[result.discordId] ?: 0) + points
        }
    }
    
    // sortedByDescending is stable, so drivers with equal totals keep their first-seen order.
    return pointsMap.entries.map { it.key to it.value }.sortedByDescending { it.second }
}
