/*
 * Shows an overlay that displays live values from the latest GTData frame, lets the user pick a
 * track from GT7TrackRepository with search text and filter chips, and saves the car's current
 * pose for that track as a time-trial, start-line or pitstop reference. Remembered local state
 * holds the selected track, the search text, whether the list is expanded, the filter tab and a
 * status message. The selection starts from auto-detection and is filled again when the position
 * changes, but only while nothing is selected. Each save button sends the same snapshot of
 * position, orientation, flags and time on track, and shows either the returned message or the
 * exception's message. After a save succeeds, the track id is appended to the caller's
 * mappedTracks list.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnonex.pitcrewhub.saveTrackPitstopMapping
import com.garnonex.pitcrewhub.saveTrackStartLineMapping
import com.garnonex.pitcrewhub.saveTrackTimeTrialMapping
import com.garnonex.pitcrewhub.telemetry.model.GT7TrackRepository
import com.garnonex.pitcrewhub.telemetry.model.TrackMetadata
import com.garnonex.pitcrewhub.telemetry.protocol.GTData

/**
 * The opt-in is needed for the FlowRow that holds the filter chips. A null data frame makes every
 * readout show zero, and the save buttons then refuse to save. mappedTracks belongs to the caller
 * and only ever has ids appended to it here.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun TrackMappingOverlay(
    onClose: () -> Unit,
    mappedTracks: SnapshotStateList<String>,
    data: GTData?
) {
    // Because of remember, the initial detection runs only on first composition. Later frames do
    // not reset this value; the LaunchedEffect below handles refilling it.
    val selectedTrack = remember { mutableStateOf<TrackMetadata?>(GT7TrackRepository.autoDetectTrack(data)) }
    // Null hides the status card and any string shows it. Nothing in this function sets it back to
    // null, so the last message stays until the overlay leaves composition.
    val showToast = remember { mutableStateOf<String?>(null) }
    val searchQuery = remember { mutableStateOf("") }
    val isExpanded = remember { mutableStateOf(false) }
    // Index 0 means all tracks, 1 means has reference lap data, 2 means quick laps and 3 means
    // rally or dirt. These match the four chips below, and any other value falls through to the
    // full list.
    val trackFilterTab = remember { mutableStateOf(0) }
    // This is fetched again on every recomposition. It is also a key of filteredTracks, so a list
    // that is not equal to the previous one makes the filter run again.
    val allTracks = GT7TrackRepository.getAllTracks()
    
    // Reactive auto detection
    androidx.compose.runtime.LaunchedEffect(data?.x, data?.y, data?.z) {
        // The effect restarts whenever any of the three coordinates changes, including data
        // changing to or from null. Detection is therefore retried as the car moves.
        val autoTracked = GT7TrackRepository.autoDetectTrack(data)
        // This only fills an empty selection. A track the user picked by hand is never replaced,
        // and a null detection result leaves the state as it is.
        if (autoTracked != null && selectedTrack.value == null) {
            selectedTrack.value = autoTracked
        }
    }

    // The tab filter runs first and the search then narrows its result. For example, tab 3 with
    // the query "valley" keeps only the dirt or rally entries whose fields contain "valley",
    // ignoring case.
    val filteredTracks = remember(searchQuery.value, allTracks, trackFilterTab.value) {
        val baseList = when (trackFilterTab.value) {
            // Entries with no fastestLapTime are dropped, and so are entries whose time
            // MathUtils.parseLapTime cannot turn into a non-null value.
            1 -> allTracks.filter { 
                val time = it.fastestLapTime ?: return@filter false
                MathUtils.parseLapTime(time) != null 
            }
            // As in tab 1, a missing or unparseable lap time excludes the entry before the cutoff
            // is checked.
            2 -> allTracks.filter {
                val time = it.fastestLapTime ?: return@filter false
                val t = MathUtils.parseLapTime(time)
                // The cutoff of 70000L goes with the "< 70s" chip. A parsed time exactly equal to
                // the cutoff is left out.
                t != null && t < 70000L
            }
            3 -> allTracks.filter {
                // A null layout becomes an empty string, so the rally test on it is simply false.
                // Because the layout is lowercased, "Rally", "RALLY" and "rally" all match.
                val layout = it.layout?.lowercase() ?: ""
                // The track name is matched by case-insensitive substrings. For example, any track
                // whose name contains "High Speed Ring" is kept no matter what its layout is.
                it.track.contains("Dirt", ignoreCase = true) || 
                it.track.contains("Rally", ignoreCase = true) || 
                it.track.contains("Grand Valley", ignoreCase = true) ||
                it.track.contains("High Speed Ring", ignoreCase = true) ||
                layout.contains("rally")
            }
            else -> allTracks
        }
        // A blank query, whether empty or only spaces, returns the tab's list unchanged.
        if (searchQuery.value.isBlank()) baseList
        else baseList.filter { 
            // An entry matches if its track, layout, venue or any alias contains the query,
            // ignoring case. A null layout or a null alias list counts as no match through the "==
            // true" comparison rather than throwing.
            it.track.contains(searchQuery.value, ignoreCase = true) || 
            (it.layout?.contains(searchQuery.value, ignoreCase = true) == true) ||
            it.venue.contains(searchQuery.value, ignoreCase = true) ||
            (it.aliases?.any { alias -> alias.contains(searchQuery.value, ignoreCase = true) } == true)
        }
    }

    // These zero defaults let the readouts render before the first frame arrives. The same values
    // are passed to the save calls, but those calls only run when data is non-null.
    val rpmVal = data?.rpm ?: 0f
    val speedVal = data?.speedKph ?: 0f
    val posX = data?.x ?: 0f
    val posY = data?.y ?: 0f
    val posZ = data?.z ?: 0f
    val throttleVal = data?.throttle ?: 0f
    val brakeVal = data?.brake ?: 0f
    val gear = data?.currentGear ?: 0
    val suggestedGear = data?.suggestedGear ?: 0
    val flags = data?.flags ?: 0

    // Car orientation
    val car = data?.car
    // car can be null even when data is not, and orientation then reads as 0 while position still
    // comes from data.
    val yaw = car?.yaw ?: 0f
    val pitch = car?.pitch ?: 0f
    val roll = car?.roll ?: 0f

    // onClose goes straight to the scaffold. Everything in the trailing lambda is stacked as the
    // overlay body, and its width is capped at 780dp.
    PitCrewOverlayScaffold(
        onClose = onClose,
        overlayTitle = "F1-STYLE TRACK ENGINEER MAPPER",
        maxWidth = 780.dp
    ) {
        // Telemetry Tracker Box
        Card(
            colors = CardDefaults.cardColors(containerColor = Color(0xFF1E293B)),
            modifier = Modifier.fillMaxWidth().border(0.5.dp, Color(0xFF334155), RoundedCornerShape(12.dp))
        ) {
            Column(modifier = Modifier.padding(14.dp)) {
                Text(
                    text = "ACTIVE TELEMETRY TRACK VECTORS (GTData decoded frame)",
                    color = Color(0xFF94A3B8),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(modifier = Modifier.height(10.dp))

                // Located:
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("LOCATE OFFSETS: ", color = Color(0xFF64748B), fontSize = 10.sp, fontWeight = FontWeight.Bold)
                    // Each coordinate is shown with two decimals. Kotlin's format uses the default
                    // locale, so the decimal separator can be a comma, as in "12,35".
                    Text(
                        "X: ${"%.2f".format(posX)} | Y: ${"%.2f".format(posY)} | Z: ${"%.2f".format(posZ)}", 
                        color = Color(0xFF38BDF8), 
                        fontSize = 11.sp, 
                        fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace, 
                        fontWeight = FontWeight.Bold
                    )
                }

                // V-vector:
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("AXIS VECTORS: ", color = Color(0xFF64748B), fontSize = 10.sp, fontWeight = FontWeight.Bold)
                    Text(
                        "YAW: ${"%.1f".format(yaw)} | PITCH: ${"%.1f".format(pitch)} | ROLL: ${"%.1f".format(roll)}", 
                        color = Color(0xFF818CF8), 
                        fontSize = 11.sp, 
                        fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace, 
                        fontWeight = FontWeight.Bold
                    )
                }

                // Dynamics:
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("OPERATING METRICS: ", color = Color(0xFF64748B), fontSize = 10.sp, fontWeight = FontWeight.Bold)
                    // toInt truncates toward zero, so 7999.9 rpm shows as 7999. Gear is shown as
                    // current over suggested, for example "3/4".
                    Text(
                        "RPM: ${rpmVal.toInt()} | GEAR: $gear/$suggestedGear | SPD: ${speedVal.toInt()} km/h", 
                        color = Color(0xFF34D399), 
                        fontSize = 11.sp, 
                        fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace, 
                        fontWeight = FontWeight.Bold
                    )
                }

                // Ext inputs:
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("INPUTS STATUS: ", color = Color(0xFF64748B), fontSize = 10.sp, fontWeight = FontWeight.Bold)
                    // Each input is treated as a 0–1 fraction, multiplied by 100 and truncated. A
                    // brake value of 0.999 therefore shows as 99%.
                    Text(
                        "THROTTLE: ${(throttleVal * 100).toInt()}% | BRAKE: ${(brakeVal * 100).toInt()}%", 
                        color = Color(0xFFFBBF24), 
                        fontSize = 11.sp, 
                        fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace, 
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }

        Spacer(modifier = Modifier.height(14.dp))

        // Pick track Dropdown/Expandable list
        Card(
            colors = CardDefaults.cardColors(containerColor = Color(0xFF1E293B)),
            modifier = Modifier.fillMaxWidth().border(0.5.dp, Color(0xFF334155), RoundedCornerShape(12.dp))
        ) {
            Column(modifier = Modifier.padding(14.dp)) {
                // Collapsing the list keeps the search text and filter tab, because both live in
                // remembered state outside the expanded block.
                Button(
                    onClick = { isExpanded.value = !isExpanded.value },
                    modifier = Modifier.fillMaxWidth().pointerHoverIcon(PointerIcon.Hand),
                    colors = ButtonDefaults.textButtonColors(contentColor = Color.White)
                ) {
                    // When nothing is selected, the count is the full repository size, not the
                    // number of filtered entries.
                    Text(
                        text = selectedTrack.value?.let { "Track: ${it.nameLong}" }
                            ?: "Select Track Layout (${GT7TrackRepository.getAllTracks().size} available)",
                        color = if (selectedTrack.value != null) Color(0xFF38BDF8) else Color.White,
                        fontWeight = FontWeight.Bold
                    )
                }

                // The search field, chips, list and confirm button are composed only while the
                // list is expanded.
                if (isExpanded.value) {
                    Spacer(modifier = Modifier.height(12.dp))
                    OutlinedTextField(
                        value = searchQuery.value,
                        onValueChange = { searchQuery.value = it },
                        label = { Text("Search track/location", fontSize = 11.sp) },
                        singleLine = true,
                        textStyle = TextStyle(fontSize = 12.sp, color = Color.White),
                        modifier = Modifier.fillMaxWidth(),
                        leadingIcon = {
                            Icon(Icons.Default.Search, contentDescription = "Search", modifier = Modifier.size(18.dp), tint = Color.White)
                        }
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    
                    FlowRow(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        // A chip only sets the tab index, and its selected look is derived from
                        // that same index. Changing the index reruns filteredTracks through its
                        // remember key.
                        FilterChip(
                            selected = trackFilterTab.value == 0,
                            onClick = { trackFilterTab.value = 0 },
                            label = { Text("All (${GT7TrackRepository.getAllTracks().size})", fontSize = 9.sp) }
                        )
                        FilterChip(
                            selected = trackFilterTab.value == 1,
                            onClick = { trackFilterTab.value = 1 },
                            label = { Text("Has FL Ref Data", fontSize = 9.sp) }
                        )
                        FilterChip(
                            selected = trackFilterTab.value == 2,
                            onClick = { trackFilterTab.value = 2 },
                            label = { Text("Quick Laps (< 70s)", fontSize = 9.sp) }
                        )
                        FilterChip(
                            selected = trackFilterTab.value == 3,
                            onClick = { trackFilterTab.value = 3 },
                            label = { Text("Rallys & Dirt Tracks", fontSize = 9.sp) }
                        )
                    }

                    Spacer(modifier = Modifier.height(8.dp))

                    // The fixed 220dp height makes a long list scroll inside the card instead of
                    // pushing the save buttons off screen.
                    LazyColumn(
                        modifier = Modifier.fillMaxWidth().height(220.dp).background(Color.Black.copy(alpha = 0.2f), RoundedCornerShape(8.dp)),
                        contentPadding = PaddingValues(6.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        items(filteredTracks) { t ->
                            val isSelected = selectedTrack.value?.id == t.id
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable {
                                        // A tap both selects the track and collapses the list, so
                                        // no confirm step is needed.
                                        selectedTrack.value = t
                                        isExpanded.value = false
                                    }
                                    .background(if (isSelected) Color(0xFF0D9488).copy(alpha = 0.4f) else Color.Transparent)
                                    .padding(6.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.SpaceBetween
                            ) {
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(
                                        text = t.nameLong,
                                        color = if (isSelected) Color(0xFF2DD4BF) else Color.White,
                                        fontSize = 11.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                    Spacer(modifier = Modifier.height(2.dp))
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        Text(
                                            text = "ID: ${t.id} | AI Length: ${t.length}",
                                            color = Color(0xFF64748B),
                                            fontSize = 9.sp,
                                            modifier = Modifier.weight(1f).padding(end = 6.dp)
                                        )
                                        // This part appears only when a driver name exists. A name
                                        // longer than 20 characters is cut to 18 plus "...", so a
                                        // 25-character name shows as 21 characters. A missing lap
                                        // time prints as empty.
                                        t.fastestDriverName?.let { driver ->
                                            Text(
                                                text = "🏆 ${if (driver.length > 20) driver.take(18) + "..." else driver} | ⏱ ${t.fastestLapTime ?: ""}",
                                                color = Color(0xFFFBBF24),
                                                fontSize = 9.sp,
                                                fontWeight = FontWeight.Bold
                                            )
                                        }
                                    }
                                }
                                if (isSelected) {
                                    Icon(Icons.Default.CheckCircle, contentDescription = "Selected", tint = Color(0xFF2DD4BF), modifier = Modifier.size(16.dp))
                                }
                            }
                        }
                    }

                    Spacer(modifier = Modifier.height(6.dp))

                    // This only collapses the list; the selection was already set when a row was
                    // tapped.
                    TextButton(
                        onClick = { isExpanded.value = false },
                        modifier = Modifier.pointerHoverIcon(PointerIcon.Hand)
                    ) {
                        Text("CONFIRM SELECTED TRACK BRIDGES", color = Color(0xFF2DD4BF), fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }

        Spacer(modifier = Modifier.height(10.dp))

        // The !! below relies on this null check, which is made in the same composition.
        if (showToast.value != null) {
            Card(
                colors = CardDefaults.cardColors(containerColor = Color(0xFF0D9488).copy(alpha = 0.15f)),
                modifier = Modifier.fillMaxWidth().border(0.5.dp, Color(0xFF14B8A6), RoundedCornerShape(8.dp))
            ) {
                Row(modifier = Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.Info, contentDescription = null, tint = Color(0xFF2DD4BF), modifier = Modifier.size(16.dp))
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(text = showToast.value!!, color = Color.White, fontSize = 11.sp, modifier = Modifier.weight(1f))
                }
            }
            Spacer(modifier = Modifier.height(10.dp))
        }

        Text(text = "CALIBRATION LINE-CUTTER SELECTIONS", color = Color(0xFF94A3B8), fontSize = 11.sp, fontWeight = FontWeight.Bold)
        Spacer(modifier = Modifier.height(10.dp))

        // TT, Start line, pitstop buttons
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // TT:
            val timeOnTrack = car?.timeOnTrackMs?.toInt() ?: 0
            // All buttons send values captured at the last recomposition, not a fresh read at
            // click time. timeOnTrack is 0 when car is null.
            Button(
                onClick = {
                    if (selectedTrack.value != null && data != null) {
                        // Both a selected track and a frame are required. Any exception from the
                        // save is shown as a message, and because the add comes after the save, a
                        // failed save never records the id.
                        try {
                            val msg = saveTrackTimeTrialMapping(
                                selectedTrack.value!!.id,
                                posX, posY, posZ, pitch, yaw, roll, flags, timeOnTrack
                            )
                            showToast.value = "TT: $msg"
                            // The id is read from the state again with !!, which is non-null here
                            // because of the guard above.
                            mappedTracks.add(selectedTrack.value!!.id)
                        } catch (e: Exception) {
                            showToast.value = "Error saving TT: ${e.message}"
                        }
                    } else showToast.value = "Wait for telemetry and select track."
                },
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1E293B)),
                shape = RoundedCornerShape(8.dp),
                border = androidx.compose.foundation.BorderStroke(0.5.dp, Color(0xFF334155)),
                modifier = Modifier.weight(1f).height(45.dp).pointerHoverIcon(PointerIcon.Hand).hoverEffect()
            ) {
                    Text("TT (Ref)", fontSize = 10.sp, color = Color.White, fontWeight = FontWeight.Bold)
            }

            // Start line:
            Button(
                onClick = {
                    if (selectedTrack.value != null && data != null) {
                        try {
                            // The argument order matches the time-trial save; only the save
                            // function and the message prefix differ.
                            val msg = saveTrackStartLineMapping(
                                selectedTrack.value!!.id,
                                posX, posY, posZ, pitch, yaw, roll, flags, timeOnTrack
                            )
                            showToast.value = "Start: $msg"
                            mappedTracks.add(selectedTrack.value!!.id)
                        } catch (e: Exception) {
                            showToast.value = "Error saving Start: ${e.message}"
                        }
                    } else showToast.value = "Wait for telemetry and select track."
                },
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1E293B)),
                shape = RoundedCornerShape(8.dp),
                border = androidx.compose.foundation.BorderStroke(0.5.dp, Color(0xFF334155)),
                modifier = Modifier.weight(1f).height(45.dp).pointerHoverIcon(PointerIcon.Hand).hoverEffect()
            ) {
                    Text("Start line", fontSize = 10.sp, color = Color.White, fontWeight = FontWeight.Bold)
            }

            // Pitstop:
            Button(
                onClick = {
                    if (selectedTrack.value != null && data != null) {
                        try {
                            // This uses the same arguments and error handling as the other two
                            // buttons, but calls the pitstop save function and uses the "Pitstop"
                            // prefix.
                            val msg = saveTrackPitstopMapping(
                                selectedTrack.value!!.id,
                                posX, posY, posZ, pitch, yaw, roll, flags, timeOnTrack
                            )
                            showToast.value = "Pitstop: $msg"
                            mappedTracks.add(selectedTrack.value!!.id)
                        } catch (e: Exception) {
                            showToast.value = "Error saving Pitstop: ${e.message}"
                        }
                    } else showToast.value = "Wait for telemetry and select track."
                },
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1E293B)),
                shape = RoundedCornerShape(8.dp),
                border = androidx.compose.foundation.BorderStroke(0.5.dp, Color(0xFF334155)),
                modifier = Modifier.weight(1f).height(45.dp).pointerHoverIcon(PointerIcon.Hand).hoverEffect()
            ) {
                    Text("Pitstop", fontSize = 10.sp, color = Color.White, fontWeight = FontWeight.Bold)
            }
        }
    }
}
