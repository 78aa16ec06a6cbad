package com.garnonex.pitcrewhub.league.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garnonex.pitcrewhub.league.model.Championship
import com.garnonex.pitcrewhub.league.model.League

@Composable
private fun StandingsContent(
    selectedLeague: MutableState<League?>, isLoadingChampionships: MutableState<Boolean>, championships: MutableState<List<Championship>>, selectedChampionship: MutableState<Championship?>, leagues: MutableState<List<League>>, showCreateLeagueDialog: MutableState<Boolean>, isLoadingLeagues: MutableState<Boolean>, editingLeague: MutableState<League?>, editLeagueName: MutableState<String>, editLeagueUploadedLogo: MutableState<Any?>, editLeagueWebUrl: MutableState<String?>, editLeagueErrorMsg: MutableState<String?>, padding: PaddingValues
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        if (readSelectedLeague(selectedLeague) != null) {
            // --- Championships View ---
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(
                    onClick = { setSelectedLeague(selectedLeague, null) },
                    modifier = Modifier.pointerHoverIcon(PointerIcon.Hand)
                ) {
                    Icon(
                        Icons.Default.ArrowBack, 
                        contentDescription = "Back to Leagues", 
                        tint = Color.White
                    )
                }
                Spacer(modifier = Modifier.width(8.dp))
                // The !! depends on the check that opens this branch, which only enters when this
                // same read returned non-null.
                val league = readSelectedLeague(selectedLeague)!!
                Text(
                    text = "${league.name} - Championships",
                    style = MaterialTheme.typography.headlineSmall,
                    color = Color.White,
                    fontWeight = FontWeight.Bold
                )
            }
            Spacer(modifier = Modifier.height(16.dp))

            // Loading is checked before emptiness, so the empty message never shows while
            // championships are still loading.
            if (readIsLoadingChampionships(isLoadingChampionships)) {
                // align overrides the column's Start alignment for the spinner alone, centring it
                // while the headings stay left-aligned.
                CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    color = Color(0xFFF59E0B)
                )
            } else if (readChampionships(championships).isEmpty()) {
                Text("No championships found in this league.", color = Color.LightGray)
            } else {
                LazyColumn(
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // The LazyListScope is passed on so the helper can add the item rows itself.
                    championshipItems(championships, selectedChampionship, this)
                }
            }
        } else {
            // --- Leagues View ---
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = if (readLeagues(leagues).isEmpty()) "Create your First League" else "Select a League",
                    style = MaterialTheme.typography.headlineSmall,
                    color = Color.White,
                    fontWeight = FontWeight.Bold
                )
                // The create button is shown in every league state, including loading and empty,
                // and only raises the dialog flag.
                Button(
                    onClick = { setShowCreateLeagueDialog(showCreateLeagueDialog, true) },
                    modifier = Modifier.pointerHoverIcon(PointerIcon.Hand),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFFF59E0B),
                        contentColor = Color.White
                    )
                ) {
                    Icon(Icons.Default.AddCircle, contentDescription = "Create League")
                    Spacer(modifier = Modifier.width(4.dp))
                    Text("New League")
                }
            }
            Spacer(modifier = Modifier.height(16.dp))

            if (readIsLoadingLeagues(isLoadingLeagues)) {
                CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    color = Color(0xFFF59E0B)
                )
            } else if (readLeagues(leagues).isEmpty()) {
                // The empty state is reached only after loading ends with no leagues.
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = Color(0xFF1E293B))
                ) {
                    createLeagueCard(showCreateLeagueDialog, this)
                }
            } else {
                LazyColumn(
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    leagueItems(leagues, selectedLeague, editingLeague, editLeagueName, editLeagueUploadedLogo, editLeagueWebUrl, editLeagueErrorMsg, this)
                }
            }
        }
    }
}
