/*
 * Shows one league's driver roster and lets the user add, edit, remove, or import drivers from
 * CSV. The first league is auto-selected once leagues load. Each league change clears the list and
 * reloads it through refreshDrivers, which also runs after a successful save or import. A single
 * dialog serves both add and edit: its field states are reset by Add Driver, or handed to the edit
 * action together with the driver, and Save turns them into a LeagueDriver. For import,
 * importCsvDrivers receives the row state, the target league and the preview flag, and only the
 * preview's Import button sends the rows to the service. Successes go to statusMessage and
 * failures to errorMessage, both shown above the list.
 */
package com.garnonex.pitcrewhub.league.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import com.garnonex.pitcrewhub.league.model.DriverImportRow
import com.garnonex.pitcrewhub.league.model.League
import com.garnonex.pitcrewhub.league.model.LeagueDriver
import com.garnonex.pitcrewhub.league.model.LeagueRole
import com.garnonex.pitcrewhub.league.service.CsvDriverParser
import com.garnonex.pitcrewhub.league.service.LeagueApiService
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Reloads the selected league's drivers; a failure shows in errorMessage. */
internal fun refreshDrivers(
    coroutineScope: CoroutineScope,
    selectedLeague: MutableState<League?>,
    apiService: LeagueApiService,
    isLoadingDrivers: MutableState<Boolean>,
    drivers: MutableState<List<LeagueDriver>>,
    errorMessage: MutableState<String?>,
) {
    // Returns before launching when there is no league or no id. The loading flag is then never
    // set and the list keeps its contents.
    val leagueId = selectedLeague.value?.id ?: return
    // The caller's scope owns the job. An effect scope cancels it when the effect restarts; the
    // screen scope keeps it alive until the screen leaves composition.
    coroutineScope.launch {
        isLoadingDrivers.value = true
        try {
            // The new list replaces the old one. errorMessage is not cleared here, so an earlier
            // failure message stays visible.
            drivers.value = apiService.getLeagueDrivers(leagueId)
        } catch (e: CancellationException) {
            // Rethrown so that a cancelled load, such as one interrupted by a league switch, is
            // not reported as a failure.
            throw e
        } catch (e: Exception) {
            // Any other exception ends up as text, e.g. "Failed to load drivers: timeout". A null
            // message prints as "null".
            errorMessage.value = "Failed to load drivers: ${e.message}"
        } finally {
            // Runs on success, failure and cancellation alike, so the spinner always stops.
            isLoadingDrivers.value = false
        }
    }
}

/** The drivers of a league: add, edit and remove them, or import them from a CSV file. */
@Composable
fun DriversRosterScreen(service: LeagueApiService, onBack: () -> Unit) {
    val apiService = service
    val coroutineScope = rememberCoroutineScope()
    val leagues = remember { mutableStateOf<List<League>>(emptyList()) }
    val selectedLeague = remember { mutableStateOf<League?>(null) }
    val drivers = remember { mutableStateOf<List<LeagueDriver>>(emptyList()) }
    val isLoadingDrivers = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val statusMessage = remember { mutableStateOf<String?>(null) }

    // editingDriver decides the mode: null means add. It drives the dialog title and the id and
    // discordUserId sent on save.
    val showAddEditDialog = remember { mutableStateOf(false) }
    val editingDriver = remember { mutableStateOf<LeagueDriver?>(null) }
    val inputPsnHandle = remember { mutableStateOf("") }
    val inputPsnName = remember { mutableStateOf("") }
    val inputDiscordHandle = remember { mutableStateOf("") }
    val inputDiscordName = remember { mutableStateOf("") }
    val inputCountryCode = remember { mutableStateOf("") }
    val inputRaceNumber = remember { mutableStateOf("") }
    // Role and status are kept as plain strings. These defaults match the ones the Add Driver
    // button restores.
    val inputRole = remember { mutableStateOf("DRIVER") }
    val inputStatus = remember { mutableStateOf("ACTIVE") }
    val deletingDriver = remember { mutableStateOf<LeagueDriver?>(null) }

    // CSV import state. The preview dialog lists parsedCsvRows and imports them into
    // targetCsvLeague, which can differ from the league shown.
    val parsedCsvRows = remember { mutableStateOf<List<DriverImportRow>>(emptyList()) }
    val targetCsvLeague = remember { mutableStateOf<League?>(null) }
    val showCsvPreviewDialog = remember { mutableStateOf(false) }
    val isImporting = remember { mutableStateOf(false) }

    // Loads leagues once and selects the first one, which starts the roster effect. With no
    // leagues the selection stays null.
    LaunchedEffect(Unit) {
        leagues.value = apiService.getAllLeagues()
        selectedLeague.value = leagues.value.firstOrNull()
    }
    LaunchedEffect(selectedLeague.value) {
        // Clearing first keeps the previous league's drivers off screen while the new ones load.
        drivers.value = emptyList()
        // Passes this effect's scope, so switching leagues again cancels the pending load.
        // refreshDrivers rethrows that cancellation instead of reporting it.
        refreshDrivers(this, selectedLeague, apiService, isLoadingDrivers, drivers, errorMessage)
    }
    // Calls loadFlag once per driver, repeated codes included, and passes the screen-wide scope
    // rather than this effect's.
    LaunchedEffect(drivers.value) { drivers.value.forEach { loadFlag(coroutineScope, it.countryCode) } }

    Column(modifier = Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Driver Roster", color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall, modifier = Modifier.weight(1f))
            TextButton(onClick = onBack) { Text("Back", color = Color.LightGray) }
            // Clears both messages, then hands the CSV step to importCsvDrivers along with the
            // preview flag it may set. The button is disabled until a league is selected.
            Button(
                onClick = {
                    statusMessage.value = null; errorMessage.value = null
                    coroutineScope.launch { importCsvDrivers(parsedCsvRows, selectedLeague, targetCsvLeague, coroutineScope, showCsvPreviewDialog, errorMessage) }
                },
                enabled = selectedLeague.value != null,
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF334155), contentColor = Color.White)
            ) { Text("Import CSV") }
            // Blanks all six text fields and restores the role and status defaults. With
            // editingDriver null, the dialog opens in add mode.
            Button(
                onClick = {
                    editingDriver.value = null
                    listOf(inputPsnHandle, inputPsnName, inputDiscordHandle, inputDiscordName, inputCountryCode, inputRaceNumber).forEach { it.value = "" }
                    inputRole.value = "DRIVER"; inputStatus.value = "ACTIVE"
                    showAddEditDialog.value = true
                },
                enabled = selectedLeague.value != null,
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFF59E0B), contentColor = Color.Black)
            ) { Text("Add Driver") }
        }
        if (leagues.value.isEmpty()) Text("No leagues yet. Create one first.", color = Color.LightGray)
        // Selecting a chip restarts the roster effect above.
        ChipPicker(leagues.value, selectedLeague.value, { it.name }) { selectedLeague.value = it }
        statusMessage.value?.let { Text(it, color = Color(0xFF4ADE80)) }
        errorMessage.value?.let { Text(it, color = Color(0xFFEF4444)) }
        when {
            // Order matters: loading is checked first, so a league being fetched shows the spinner
            // rather than the empty text. With no league selected, the else branch draws an empty
            // list.
            isLoadingDrivers.value -> CircularProgressIndicator(color = Color(0xFFF59E0B))
            selectedLeague.value != null && drivers.value.isEmpty() -> Text("No drivers in this league yet.", color = Color.LightGray)
            else -> LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                items(drivers.value) { driver ->
                    Card(colors = CardDefaults.cardColors(containerColor = Color(0xFF1E293B))) {
                        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(end = 8.dp)) {
                            Column(modifier = Modifier.weight(1f)) {
                                // The roster row reuses the CSV preview layout by wrapping the
                                // driver's fields in a DriverImportRow, with null for the last
                                // argument.
                                DriverRowContent(DriverImportRow(driver.countryCode, driver.psnHandle, driver.psnName, driver.discordHandle, driver.discordName, driver.raceNumber, null))
                            }
                            RoleBadge(driver.role)
                            Text(driver.status, color = Color.LightGray, modifier = Modifier.padding(horizontal = 8.dp))
                            // The edit action receives the driver and every dialog state,
                            // including showAddEditDialog.
                            IconButton(onClick = EditDriverAction(driver, editingDriver, inputPsnHandle, inputPsnName, inputDiscordHandle, inputDiscordName, inputCountryCode, inputRaceNumber, inputRole, inputStatus, showAddEditDialog)) {
                                Icon(Icons.Default.Edit, contentDescription = "Edit driver", tint = Color.White)
                            }
                            // Only marks the driver for the confirmation dialog below. Nothing is
                            // removed on this tap.
                            IconButton(onClick = DeleteDriverAction(driver, deletingDriver)) {
                                Icon(Icons.Default.Delete, contentDescription = "Remove driver", tint = Color(0xFFEF9A9A))
                            }
                        }
                    }
                }
            }
        }
    }

    if (showAddEditDialog.value) {
        AlertDialog(
            onDismissRequest = { showAddEditDialog.value = false },
            title = { Text(if (editingDriver.value == null) "Add Driver" else "Edit Driver") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Pairs each label with its state so that one loop draws all six fields. Each
                    // field writes straight back into its own state.
                    listOf(
                        "PSN handle" to inputPsnHandle, "PSN name" to inputPsnName, "Discord handle" to inputDiscordHandle,
                        "Discord name" to inputDiscordName, "Country" to inputCountryCode, "Race number" to inputRaceNumber
                    ).forEach { (label, state) ->
                        OutlinedTextField(colors = leagueFieldColors(), value = state.value, onValueChange = { state.value = it }, label = { Text(label) }, singleLine = true)
                    }
                    // The chips display LeagueRole labels but store the enum name, since inputRole
                    // is sent as that string.
                    ChipPicker(LeagueRole.entries.map { it.name }, inputRole.value, { LeagueRole.fromString(it).label }) { inputRole.value = it }
                    ChipPicker(listOf("ACTIVE", "INACTIVE"), inputStatus.value, { it }) { inputStatus.value = it }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        val league = selectedLeague.value ?: return@TextButton
                        coroutineScope.launch {
                            // Optional fields are trimmed and become null when blank. A leading @
                            // is dropped from the Discord handle and a leading # from the race
                            // number, so " #07 " becomes "07". The country code goes through
                            // CsvDriverParser.normalizeCountryCode. Save is enabled only when the
                            // PSN handle is non-blank.
                            val driver = LeagueDriver(
                                id = editingDriver.value?.id,
                                leagueId = league.id!!,
                                psnHandle = inputPsnHandle.value.trim(),
                                psnName = inputPsnName.value.trim().ifBlank { null },
                                discordHandle = inputDiscordHandle.value.trim().removePrefix("@").ifBlank { null },
                                discordName = inputDiscordName.value.trim().ifBlank { null },
                                discordUserId = editingDriver.value?.discordUserId,
                                countryCode = CsvDriverParser.normalizeCountryCode(inputCountryCode.value),
                                raceNumber = inputRaceNumber.value.trim().removePrefix("#").ifBlank { null },
                                role = inputRole.value,
                                status = inputStatus.value
                            )
                            // A null result counts as failure. The dialog then stays open and
                            // errorMessage shows the roster-permission text.
                            if (apiService.addOrUpdateLeagueDriver(league.id, driver) != null) {
                                showAddEditDialog.value = false
                                statusMessage.value = "Driver saved."
                                // Reloads through the screen scope, so the refresh is not tied to
                                // this click's coroutine.
                                refreshDrivers(coroutineScope, selectedLeague, apiService, isLoadingDrivers, drivers, errorMessage)
                            } else {
                                errorMessage.value = "Failed to save driver. Only Admins & Pit Crew can edit the roster."
                            }
                        }
                    },
                    enabled = inputPsnHandle.value.isNotBlank()
                ) { Text("Save", color = Color(0xFFF59E0B)) }
            },
            dismissButton = { TextButton(onClick = { showAddEditDialog.value = false }) { Text("Cancel", color = Color.LightGray) } },
            containerColor = Color(0xFF1E293B),
            titleContentColor = Color.White,
            textContentColor = Color.LightGray
        )
    }

    // Open while deletingDriver holds a driver. removeDriverFromLeague receives the screen scope,
    // the refresh inputs and deletingDriver itself.
    deletingDriver.value?.let { driver ->
        AlertDialog(
            onDismissRequest = { deletingDriver.value = null },
            title = { Text("Remove Driver?") },
            text = { Text("Remove '${driver.psnHandle}' from ${selectedLeague.value?.name}?", color = Color.LightGray) },
            confirmButton = {
                TextButton(onClick = {
                    val league = selectedLeague.value ?: return@TextButton
                    coroutineScope.launch {
                        removeDriverFromLeague(apiService, league, driver, statusMessage, coroutineScope, selectedLeague, isLoadingDrivers, drivers, errorMessage, deletingDriver)
                    }
                }) { Text("Remove", color = Color.Red) }
            },
            dismissButton = { TextButton(onClick = { deletingDriver.value = null }) { Text("Cancel", color = Color.LightGray) } },
            containerColor = Color(0xFF1E293B),
            titleContentColor = Color.White,
            textContentColor = Color.LightGray
        )
    }

    if (showCsvPreviewDialog.value) {
        AlertDialog(
            onDismissRequest = { showCsvPreviewDialog.value = false },
            title = { Text("Import ${parsedCsvRows.value.size} drivers into ${targetCsvLeague.value?.name}") },
            text = {
                LazyColumn(modifier = Modifier.heightIn(max = 420.dp)) {
                    // Preview rows use the same layout as the roster list.
                    items(parsedCsvRows.value) { row -> Column { DriverRowContent(row) } }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        val leagueId = targetCsvLeague.value?.id ?: return@TextButton
                        coroutineScope.launch {
                            // isImporting disables Import and relabels it "Importing..." while the
                            // batch call runs. It is reset as soon as the call returns.
                            isImporting.value = true
                            val result = apiService.batchImportDrivers(leagueId, parsedCsvRows.value)
                            isImporting.value = false
                            if (result != null) {
                                showCsvPreviewDialog.value = false
                                // The counts come from the result, with one "⚠" line per warning,
                                // e.g. "Imported 10 rows: 6 new, 4 updated, 3 linked to tiers."
                                statusMessage.value = "Imported ${result.totalProcessed} rows: ${result.createdCount} new, ${result.updatedCount} updated, ${result.linkedCount} linked to tiers." +
                                    result.warnings.joinToString("") { "\n⚠ $it" }
                                // Reloads the selected league, even though the rows went to
                                // targetCsvLeague.
                                refreshDrivers(coroutineScope, selectedLeague, apiService, isLoadingDrivers, drivers, errorMessage)
                            } else {
                                errorMessage.value = "Import failed. Only Admins & Pit Crew can import drivers."
                                // The preview closes on failure too, so retrying means starting
                                // from Import CSV again.
                                showCsvPreviewDialog.value = false
                            }
                        }
                    },
                    enabled = !isImporting.value
                ) { Text(if (isImporting.value) "Importing..." else "Import", color = Color(0xFFF59E0B)) }
            },
            dismissButton = { TextButton(onClick = { showCsvPreviewDialog.value = false }) { Text("Cancel", color = Color.LightGray) } },
            containerColor = Color(0xFF1E293B),
            titleContentColor = Color.White,
            textContentColor = Color.LightGray
        )
    }
}
