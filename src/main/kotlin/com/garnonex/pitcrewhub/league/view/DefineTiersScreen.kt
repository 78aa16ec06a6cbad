/*
 * Lets a user pick a league, then one of its championships, and manage that championship's tiers
 * and the drivers assigned to each. All state lives in remembered MutableState values, loaded by a
 * chain of LaunchedEffects. On first composition the screen loads the leagues and a role per
 * league. Choosing a league loads its championships and members, choosing a championship loads its
 * tiers, and any new tier list reloads each tier's drivers. Tier card buttons only set target
 * state, and each dialog at the bottom is shown while its state is true or non-null. The create,
 * rename, delete and assign handlers run in the screen's coroutine scope and write fresh lists
 * back into the same states, which restarts the effects keyed on them.
 */
package com.garnonex.pitcrewhub.league.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.PersonRemove
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garnonex.pitcrewhub.league.model.Championship
import com.garnonex.pitcrewhub.league.model.ChampionshipTier
import com.garnonex.pitcrewhub.league.model.ChampionshipTierDriver
import com.garnonex.pitcrewhub.league.model.League
import com.garnonex.pitcrewhub.league.model.LeagueMember
import com.garnonex.pitcrewhub.league.service.LeagueApiService
import kotlinx.coroutines.launch

/** The division tiers of a league's season and the drivers assigned to each. */
@Composable
fun DefineTiersScreen(service: LeagueApiService, onBack: () -> Unit) {
    val apiService = service
    // The scope is bound to this composition, so coroutines launched from button handlers are
    // cancelled when the screen leaves composition.
    val coroutineScope = rememberCoroutineScope()
    val leagues = remember { mutableStateOf<List<League>>(emptyList()) }
    // Maps league id to role name. A league with a null id gets no entry, and its card then falls
    // back to "GUEST".
    val roles = remember { mutableStateOf<Map<Long, String>>(emptyMap()) }
    val selectedLeague = remember { mutableStateOf<League?>(null) }
    val championships = remember { mutableStateOf<List<Championship>>(emptyList()) }
    val selectedChampionship = remember { mutableStateOf<Championship?>(null) }
    val tiers = remember { mutableStateOf<List<ChampionshipTier>>(emptyList()) }
    // Rebuilt whole by the effect keyed on tiers. A tier with a null id never gets an entry, so it
    // shows as having no drivers.
    val tierDriversByTierId = remember { mutableStateOf<Map<Long, List<ChampionshipTierDriver>>>(emptyMap()) }
    val leagueMembers = remember { mutableStateOf<List<LeagueMember>>(emptyList()) }

    // Create-dialog state. For rename and delete, editingTier and deletingTier serve as their
    // dialogs' visibility: non-null means the dialog is open.
    val showCreateTierDialog = remember { mutableStateOf(false) }
    val newTierName = remember { mutableStateOf("") }
    val isCreatingTier = remember { mutableStateOf(false) }
    val tierErrorMsg = remember { mutableStateOf<String?>(null) }
    val editingTier = remember { mutableStateOf<ChampionshipTier?>(null) }
    val editTierName = remember { mutableStateOf("") }
    val deletingTier = remember { mutableStateOf<ChampionshipTier?>(null) }
    val isDeletingTier = remember { mutableStateOf(false) }

    // The add-driver dialog is open while targetTierForDriver holds a tier. In addDriverTab, 0
    // means picking a league member and 1 means typing a Discord username.
    val targetTierForDriver = remember { mutableStateOf<ChampionshipTier?>(null) }
    val addDriverTab = remember { mutableStateOf(0) }
    val selectedMemberForDriver = remember { mutableStateOf<LeagueMember?>(null) }
    val inputDiscordUsername = remember { mutableStateOf("") }
    val inputDriverName = remember { mutableStateOf("") }
    val inputCarNumber = remember { mutableStateOf("") }
    val addDriverError = remember { mutableStateOf<String?>(null) }
    val isAddingDriver = remember { mutableStateOf(false) }

    // Runs once. It loads all leagues, then requests the role for each league with an id, one
    // after another, so 5 leagues cost 1 + 5 calls before any role appears.
    LaunchedEffect(Unit) {
        leagues.value = apiService.getAllLeagues()
        roles.value = leagues.value.mapNotNull { l -> l.id?.let { it to apiService.getMyRole(it) } }.toMap()
    }
    // Restarts whenever the selection changes, which cancels a load still running for the previous
    // league. Going back to null returns early and leaves the old championships and members in
    // place.
    LaunchedEffect(selectedLeague.value) {
        val league = selectedLeague.value ?: return@LaunchedEffect
        // league.id is asserted non-null here, and the smart cast lets the next line use league.id
        // without the assertion.
        championships.value = apiService.getChampionships(league.id!!)
        leagueMembers.value = apiService.getLeagueMembers(league.id)
        // Auto-selects the first championship, or null when there are none, which drives the tier
        // effect below.
        selectedChampionship.value = championships.value.firstOrNull()
    }
    // With no championship selected the tier list is emptied, so tiers from an earlier
    // championship are not left on screen.
    LaunchedEffect(selectedChampionship.value) {
        val champId = selectedChampionship.value?.id
        tiers.value = if (champId != null) apiService.getTiers(champId) else emptyList()
    }
    // Keyed on the list value, so assigning a list that differs by equals reloads drivers for
    // every tier, one request per tier in sequence.
    LaunchedEffect(tiers.value) {
        tierDriversByTierId.value = tiers.value.mapNotNull { t -> t.id?.let { it to apiService.getTierDrivers(it) } }.toMap()
    }

    Column(modifier = Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(selectedLeague.value?.let { "${it.name} - Tiers" } ?: "Select a League", color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall, modifier = Modifier.weight(1f))
            // Back first clears the league selection and returns to the league list. Only from
            // that list does it leave through onBack.
            TextButton(onClick = { if (selectedLeague.value != null) selectedLeague.value = null else onBack() }) { Text("Back", color = Color.LightGray) }
        }
        val league = selectedLeague.value
        // Two modes: with no league selected the screen lists league cards; with one selected it
        // shows the championship picker and the tiers.
        if (league == null) {
            if (leagues.value.isEmpty()) Text("No leagues yet. Create one first.", color = Color.LightGray)
            LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                items(leagues.value) { l ->
                    Card(onClick = SelectLeagueAction(l, selectedLeague), colors = CardDefaults.cardColors(containerColor = Color(0xFF1E293B)), modifier = Modifier.fillMaxWidth()) {
                        // Until the role map is filled, or for a league with no entry, the card
                        // shows GUEST.
                        with(LeagueCardBody(l, roles.value[l.id] ?: "GUEST")) { Content() }
                    }
                }
            }
        } else {
            if (championships.value.isEmpty()) Text("No seasons in this league yet. Create one under Create a Season.", color = Color.LightGray)
            // A chip tap writes selectedChampionship directly, which restarts the tier effect.
            ChipPicker(championships.value, selectedChampionship.value, { it.name }) { selectedChampionship.value = it }
            if (selectedChampionship.value != null) {
                // Shown only when a championship is selected. It clears the old name and error
                // before opening, so the dialog always starts empty.
                Button(
                    onClick = { newTierName.value = ""; tierErrorMsg.value = null; showCreateTierDialog.value = true },
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFF59E0B), contentColor = Color.Black)
                ) { Text("New Tier") }
            }
            LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                items(tiers.value) { tier ->
                    Card(colors = CardDefaults.cardColors(containerColor = Color(0xFF1E293B)), modifier = Modifier.fillMaxWidth()) {
                        Column(modifier = Modifier.padding(12.dp)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(tier.name, color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                                // Each button's onClick is an object built from this tier and the
                                // states it may touch. The add-driver one receives
                                // targetTierForDriver, whose non-null value opens the add-driver
                                // dialog.
                                IconButton(onClick = DriverFormReset(tier, targetTierForDriver, addDriverTab, leagueMembers, selectedMemberForDriver, inputDiscordUsername, inputDriverName, inputCarNumber, addDriverError)) {
                                    Icon(Icons.Default.PersonAdd, contentDescription = "Add driver", tint = Color(0xFF4ADE80))
                                }
                                IconButton(onClick = TierEditAction(tier, editingTier, editTierName)) { Icon(Icons.Default.Edit, contentDescription = "Rename tier", tint = Color(0xFFF3D59B)) }
                                IconButton(onClick = TierDeleteAction(tier, deletingTier)) { Icon(Icons.Default.Delete, contentDescription = "Delete tier", tint = Color(0xFFEF9A9A)) }
                            }
                            // Tiers whose drivers have not loaded yet fall back to an empty list
                            // and show the empty message.
                            val tierDrivers = tierDriversByTierId.value[tier.id].orEmpty()
                            if (tierDrivers.isEmpty()) Text("No drivers assigned.", color = Color.LightGray)
                            // One removal handler per tier card, holding this tier and the shared
                            // drivers map. Each driver row passes it the driver id.
                            val removeDriver = DriverRemovalHandler(coroutineScope, selectedLeague, tier, apiService, tierDriversByTierId)
                            tierDrivers.forEach { d ->
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    // The car number gets a # prefix, and a null car number or
                                    // name is dropped. The parts are joined with two spaces, e.g.
                                    // "#7  Sam  @sam", or just "@sam".
                                    Text(
                                        listOfNotNull(d.carNumber?.let { "#$it" }, d.driverName, "@${d.discordUsername}").joinToString("  "),
                                        color = Color.White, modifier = Modifier.weight(1f)
                                    )
                                    // A driver with a null id still shows the button, but tapping
                                    // it does nothing.
                                    IconButton(onClick = { d.id?.let(removeDriver) }) { Icon(Icons.Default.PersonRemove, contentDescription = "Remove driver", tint = Color(0xFFEF9A9A)) }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    if (showCreateTierDialog.value) {
        AlertDialog(
            onDismissRequest = { showCreateTierDialog.value = false },
            title = { Text("New Tier") },
            text = {
                Column {
                    // The tier name is sent as typed. Create stays disabled while the name is
                    // blank or while isCreatingTier, a state passed to createTierAndRefresh, is
                    // true.
                    OutlinedTextField(colors = leagueFieldColors(), value = newTierName.value, onValueChange = { newTierName.value = it }, label = { Text("Tier name (e.g. Pro, Am)") }, singleLine = true)
                    tierErrorMsg.value?.let { Text(it, color = Color.Red) }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = { coroutineScope.launch { createTierAndRefresh(apiService, isCreatingTier, tierErrorMsg, selectedLeague, selectedChampionship, newTierName, tiers, showCreateTierDialog) } },
                    enabled = newTierName.value.isNotBlank() && !isCreatingTier.value
                ) { Text("Create", color = Color(0xFFF59E0B)) }
            },
            dismissButton = { TextButton(onClick = { showCreateTierDialog.value = false }) { Text("Cancel", color = Color.LightGray) } },
            containerColor = Color(0xFF1E293B),
            titleContentColor = Color.White,
            textContentColor = Color.LightGray
        )
    }

    // The dialog reads the tier captured from editingTier. editTierName holds the edited text
    // separately until Save.
    editingTier.value?.let { tier ->
        AlertDialog(
            onDismissRequest = { editingTier.value = null },
            title = { Text("Rename Tier") },
            text = { OutlinedTextField(colors = leagueFieldColors(), value = editTierName.value, onValueChange = { editTierName.value = it }, label = { Text("Tier name") }, singleLine = true) },
            confirmButton = {
                TextButton(onClick = {
                    coroutineScope.launch {
                        // With no selected league id, Save does nothing and the dialog stays open.
                        val leagueId = selectedLeague.value?.id ?: return@launch
                        // The name is trimmed before sending. A null result leaves the dialog open
                        // with no message. On success the dialog reloads tiers by the tier's own
                        // championshipId and then closes.
                        if (apiService.updateTier(leagueId, tier.copy(name = editTierName.value.trim())) != null) {
                            tiers.value = apiService.getTiers(tier.championshipId)
                            editingTier.value = null
                        }
                    }
                }) { Text("Save", color = Color(0xFFF59E0B)) }
            },
            dismissButton = { TextButton(onClick = { editingTier.value = null }) { Text("Cancel", color = Color.LightGray) } },
            containerColor = Color(0xFF1E293B),
            titleContentColor = Color.White,
            textContentColor = Color.LightGray
        )
    }

    // Delete confirmation. deleteTierAndReload receives deletingTier, isDeletingTier and the
    // states it reloads. Delete is disabled while isDeletingTier is true.
    deletingTier.value?.let { tier ->
        AlertDialog(
            onDismissRequest = { deletingTier.value = null },
            title = { Text("Delete Tier?") },
            text = { Text("Delete '${tier.name}' with its driver assignments and results?", color = Color.LightGray) },
            confirmButton = {
                TextButton(
                    onClick = { coroutineScope.launch { deleteTierAndReload(isDeletingTier, selectedLeague, selectedChampionship, deletingTier, apiService, tiers) } },
                    enabled = !isDeletingTier.value
                ) { Text("Delete", color = Color.Red) }
            },
            dismissButton = { TextButton(onClick = { deletingTier.value = null }) { Text("Cancel", color = Color.LightGray) } },
            containerColor = Color(0xFF1E293B),
            titleContentColor = Color.White,
            textContentColor = Color.LightGray
        )
    }

    targetTierForDriver.value?.let { tier ->
        AlertDialog(
            onDismissRequest = { targetTierForDriver.value = null },
            title = { Text("Add Driver to ${tier.name}") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The tabs are the ints 0 and 1 with text labels. Switching tabs keeps
                    // whatever was picked or typed on the other tab.
                    ChipPicker(listOf(0, 1), addDriverTab.value, { if (it == 0) "League member" else "Discord username" }) { addDriverTab.value = it }
                    if (addDriverTab.value == 0) {
                        if (leagueMembers.value.isEmpty()) Text("This league has no members yet.", color = Color.LightGray)
                        // Members are listed by Discord username. The pick is stored as the whole
                        // LeagueMember.
                        ChipPicker(leagueMembers.value, selectedMemberForDriver.value, { it.discordUsername }) { selectedMemberForDriver.value = it }
                    } else {
                        OutlinedTextField(colors = leagueFieldColors(), value = inputDiscordUsername.value, onValueChange = { inputDiscordUsername.value = it }, label = { Text("Discord username") }, singleLine = true)
                    }
                    // Name and car number are passed to assignDriverToTier as raw state, with no
                    // parsing here.
                    OutlinedTextField(colors = leagueFieldColors(), value = inputDriverName.value, onValueChange = { inputDriverName.value = it }, label = { Text("Driver name (optional)") }, singleLine = true)
                    OutlinedTextField(colors = leagueFieldColors(), value = inputCarNumber.value, onValueChange = { inputCarNumber.value = it }, label = { Text("Car number (optional)") }, singleLine = true)
                    addDriverError.value?.let { Text(it, color = Color.Red) }
                }
            },
            confirmButton = {
                val discordUser = if (addDriverTab.value == 0) selectedMemberForDriver.value?.discordUsername.orEmpty() else inputDiscordUsername.value
                TextButton(
                    onClick = {
                        coroutineScope.launch {
                            // discordUser was computed when the button composed, from the active
                            // tab: the chosen member's username (empty if none) or the typed text.
                            // Assign is enabled only when it is non-blank and no assignment is
                            // running.
                            assignDriverToTier(discordUser, apiService, isAddingDriver, addDriverError, selectedLeague, targetTierForDriver, addDriverTab,
                                selectedMemberForDriver, inputDriverName, inputCarNumber, tierDriversByTierId, leagueMembers)
                        }
                    },
                    enabled = discordUser.isNotBlank() && !isAddingDriver.value
                ) { Text("Assign", color = Color(0xFFF59E0B)) }
            },
            dismissButton = { TextButton(onClick = { targetTierForDriver.value = null }) { Text("Cancel", color = Color.LightGray) } },
            containerColor = Color(0xFF1E293B),
            titleContentColor = Color.White,
            textContentColor = Color.LightGray
        )
    }
}
