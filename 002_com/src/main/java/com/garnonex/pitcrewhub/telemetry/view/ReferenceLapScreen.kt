/*
 * Loads every saved lap from the database once and filters it by track text, car text and an
 * imported-only toggle. The matches are sorted from fastest to slowest and shown in pages of 50,
 * grouped first by track and then by car. Per-lap fuel figures are computed on a background
 * dispatcher into a shared state map, which every row reads. Each row also receives the
 * reference-lap mapping and the measurement system, both collected from SettingsManager flows,
 * along with this screen's coroutine scope. Any change to a filter resets the page size to 50.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garnonex.pitcrewhub.MeasurementSystem
import com.garnonex.pitcrewhub.SettingsManager
import com.garnonex.pitcrewhub.data.getAppDatabase
import com.garnonex.pitcrewhub.data.SavedLapEntity
import com.garnonex.pitcrewhub.navigation.AppTopBar
import com.garnonex.pitcrewhub.telemetry.protocol.TelemetryStatus
import com.garnonex.pitcrewhub.ui.AppScrollableBox

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun ReferenceLapScreen(
  onMenuClick: () -> Unit,
  onBackClick: () -> Unit,
  onNavigateToProfile: () -> Unit,
  telemetryStatus: TelemetryStatus
) {
  val coroutineScope = rememberCoroutineScope()
  // Wrapped in remember so that recomposition reuses one DAO instead of asking the database for it
  // again.
  val lapDao = remember { getAppDatabase().savedLapDao() }

  // Starts empty, so the empty-list message shows until the first query returns.
  var savedLaps by remember { mutableStateOf<List<SavedLapEntity>>(emptyList()) }
  // Until the flow emits, every row receives an empty mapping.
  val refLapMapping by SettingsManager.refLapMappingFlow.collectAsState(initial = emptyMap())
  val measurementSystem by SettingsManager.measurementSystemFlow.collectAsState(initial = MeasurementSystem.METRIC)

  // Compute fuel maps on background thread
  val lapFuelMap = remember { mutableStateMapOf<Long, Pair<Float, Float>>() }
  // Keyed on Unit, so the query runs only once while this screen stays in composition.
  LaunchedEffect(Unit) {
    savedLaps = lapDao.getAllLaps()
  }
  // Keyed on the list instance, so this reruns only when a new list is assigned to savedLaps. A
  // run that is still in progress is cancelled when the key changes.
  LaunchedEffect(savedLaps) {
    withContext(Dispatchers.Default) {
      computeLapFuel(savedLaps, lapFuelMap)
    }
  }

  // Filters and Pagination
  var trackFilter by remember { mutableStateOf<String?>(null) }
  var carFilter by remember { mutableStateOf<String?>(null) }
  var showOnlyImported by remember { mutableStateOf(false) }
  // Number of sorted matches rendered; each Load More press raises it by 50.
  var visibleLimit by remember { mutableStateOf(50) }

  // Reset pagination when filters change
  LaunchedEffect(trackFilter, carFilter, showOnlyImported) {
    // Without this reset, narrowing a filter would keep a large limit left over from earlier
    // paging.
    visibleLimit = 50
  }

  // Suggestions depend only on the import toggle and not on the text filters, so typing a track
  // name does not shrink the car suggestions. A lap counts as imported when its file path contains
  // "imported_lap".
  val filteredLapsForAutocomplete = remember(savedLaps, showOnlyImported) {
    if (showOnlyImported) {
      savedLaps.filter { it.filePath.contains("imported_lap") }
    } else savedLaps
  }

  // Blank track names become "Unknown Track", the same label used by the filter and the grouping
  // below, so choosing that suggestion matches those laps.
  val uniqueTracks = remember(filteredLapsForAutocomplete) {
    filteredLapsForAutocomplete
        .map { if (it.trackName.isEmpty()) "Unknown Track" else it.trackName }
        .distinct()
        .sorted()
  }
  val uniqueCars = remember(filteredLapsForAutocomplete) {
    // Use only car names for the autocomplete
    filteredLapsForAutocomplete.map { it.carName }.distinct().sorted()
  }

  // A null filter matches everything. Both text filters are case-insensitive substring matches, so
  // "spa" matches "Spa-Francorchamps" and "unknown" matches laps with a blank track. The ascending
  // sort puts the fastest lap first.
  val sortedFilteredLaps = remember(savedLaps, trackFilter, carFilter, showOnlyImported) {
    savedLaps
        .filter { lap ->
          val matchesTrack = trackFilter?.let { lap.trackName.ifEmpty { "Unknown Track" }.contains(it, ignoreCase = true) } ?: true
          val matchesCar = carFilter?.let { lap.carName.contains(it, ignoreCase = true) } ?: true
          val matchesImport = !showOnlyImported || lap.filePath.contains("imported_lap")
          matchesTrack && matchesCar && matchesImport
        }
        .sortedBy { it.lapTimeMillis }
  }

  // The limit is applied after the global sort, so a page holds the fastest N matches across all
  // tracks, not N per track.
  val visibleLaps = remember(sortedFilteredLaps, visibleLimit) {
    sortedFilteredLaps.take(visibleLimit)
  }

  // Group visible laps by track name
  val groupedByTrack = remember(visibleLaps) {
    // groupBy keeps the order in which keys first appear, so tracks are listed by their fastest
    // visible lap, and each group stays sorted by lap time.
    visibleLaps.groupBy { it.trackName.ifEmpty { "Unknown Track" } }
  }

  val listState = rememberLazyListState()

  AppScrollableBox(listState = listState, modifier = Modifier.fillMaxSize().background(Color(0xFF0F172A))) {
    LazyColumn(modifier = Modifier.fillMaxSize(), state = listState) {
      item {
        AppTopBar(
            title = "Reference Lap",
            onMenuClick = onMenuClick,
            onBackClick = onBackClick,
            telemetryStatus = telemetryStatus,
            "",
            onNavigateToProfile = onNavigateToProfile,
        )
      }

      item {
        Column(Modifier.fillMaxWidth().padding(16.dp)) {
          Text("Set Reference Lap", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold)
          Spacer(Modifier.height(8.dp))
          Text(
              "Choose one lap per car and track combination to act as your reference for live audio cues.",
              color = Color.LightGray,
              fontSize = 14.sp
          )

          Spacer(Modifier.height(16.dp))

          LapFilterRow(
              trackFilter = trackFilter,
              carFilter = carFilter,
              onTrackFilterChange = { trackFilter = it },
              onCarFilterChange = { carFilter = it },
              availableTracks = uniqueTracks,
              availableCars = uniqueCars
          )

          Spacer(Modifier.height(12.dp))

          Row(
              modifier = Modifier
                  .clickable { showOnlyImported = !showOnlyImported }
                  .padding(vertical = 4.dp),
              verticalAlignment = Alignment.CenterVertically
          ) {
            Checkbox(
                checked = showOnlyImported,
                onCheckedChange = { showOnlyImported = it },
                colors = CheckboxDefaults.colors(
                  checkedColor = Color(0xFFFBBF24),
                  uncheckedColor = Color.Gray,
                  checkmarkColor = Color.Black
                )
            )
            Spacer(Modifier.width(8.dp))
            Text("Show only imported laps", color = Color.LightGray, fontSize = 14.sp)
          }
        }
      }

      // Grouped Laps
      if (groupedByTrack.isEmpty()) {
        // Also shown while the first load is still pending, because the lap list starts empty.
        item { EmptyLapsMessage() }
      } else {
        groupedByTrack.forEach { (trackName, trackLaps) ->
          item {
            Text(
                text = trackName,
                color = Color(0xFF38BDF8),
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(vertical = 12.dp)
            )
          }

          // The key pairs the name with the id, so two cars with the same name but different ids
          // get separate headings. Each group keeps its lap-time order.
          val groupedByCar = trackLaps.groupBy { it.carName to it.carId }
          groupedByCar.forEach { (carInfo, carLaps) ->
            item {
              Text(
                  text = carInfo.first.ifEmpty { "Unknown Car" },
                  color = Color.LightGray,
                  fontSize = 16.sp,
                  fontWeight = FontWeight.SemiBold,
                  modifier = Modifier.padding(start = 8.dp, bottom = 8.dp, top = 8.dp)
              )
            }
            // Each row shares the screen-level fuel map, mapping and scope rather than loading its
            // own.
            items(carLaps) { lap ->
              ReferenceLapItem(
                lap = lap,
                coroutineScope = coroutineScope,
                refLapMapping = refLapMapping,
                lapFuelMap = lapFuelMap,
                measurementSystem = measurementSystem
              )
            }
          }
        }

        // Load More Pagination
        if (sortedFilteredLaps.size > visibleLimit) {
            // Rendered only while some matches lie beyond the current limit.
            item {
                Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
                    Button(
                        onClick = { visibleLimit += 50 },
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFBBF24))
                    ) {
                        // With 130 matches and a limit of 50 this reads "80 remaining". One press
                        // raises the limit to 100 and shows 30, and a second press hides the
                        // button.
                        Text("Load More Laps (${sortedFilteredLaps.size - visibleLimit} remaining)", color = Color.Black, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
      }
    }
  }
}
