/*
 * Builds a live track map card from position telemetry, records the driven trail, and works out
 * which track is being driven. Position, pedal and lap inputs feed effects that append to or clear
 * the point lists owned by `TrackMapState`. Those lists give corner detection and path length, and
 * they go to `TrackMapContent` along with the chosen track. The track is chosen from pitstop-line
 * matching, an announced track id or a pick in the layout dialog, and a manual pick takes
 * priority. An info box expands whenever the shown track changes and collapses after five seconds.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnonex.pitcrewhub.telemetry.model.GT7TrackRepository
import com.garnonex.pitcrewhub.telemetry.model.TrackMetadata
import kotlin.math.sqrt
import kotlinx.coroutines.delay

/**
 * A position of exactly (0, 0) counts as no data in every effect. A change of `currentLap` closes
 * the current lap, and automatic track matching runs only while `inRace` is true.
 */
@Composable
fun TrackMapCard(
    modifier: Modifier = Modifier,
    state: TrackMapState = remember { TrackMapState() },
    positionX: Float,
    positionZ: Float,
    speedKmh: Float,
    throttle: Float = 0f,
    brake: Float = 0f,
    rotationYaw: Float = 0f,
    currentLap: Int,
    inRace: Boolean,
    announcedTrackId: String? = null,
    onManualTrackSelected: (String) -> Unit = {},
    referenceCorners: List<CornerApex> = emptyList()
) {
    // Both lists live in `state`, so effects here mutate shared storage. A `null` entry marks a
    // gap between trail segments, and `trackPoints` keeps the whole trail while `currentLapPoints`
    // holds only the lap in progress.
    val trackPoints = state.trackPoints
    val currentLapPoints = state.currentLapPoints

    // Keyed on the list size, so detection reruns whenever a point is added or the list is cleared
    // to a different size. `detectCorners` receives only real points, with the gap markers
    // dropped.
    val currentCorners = remember(currentLapPoints.size) {
        detectCorners(currentLapPoints.filterNotNull())
    }

    // Detect Lap Completion
    LaunchedEffect(currentLap) {
        // `prevLap` of -1 means no lap has been seen yet, so the first run only records the lap
        // number and discards nothing.
        if (state.prevLap != -1 && currentLap != state.prevLap) {
             // Only consecutive non-null pairs are summed, so a jump across a gap adds no length.
             // For example, (0,0), (3,4), null, (100,0), (106,8) gives 5 + 10 = 15. Laps with
             // fewer than ten entries are not measured.
             if (currentLapPoints.size >= 10) {
                 var trackLength = 0f
                 for (i in 0 until currentLapPoints.size - 1) {
                     val p1 = currentLapPoints[i]
                     val p2 = currentLapPoints[i + 1]
                     if (p1 != null && p2 != null) {
                         trackLength += sqrt((p2.x - p1.x)*(p2.x - p1.x) + (p2.z - p1.z)*(p2.z - p1.z))
                     }
                 }
                 // Totals of 200 m or less are ignored, so the previously recorded lap length
                 // stays in place.
                 if (trackLength > 200f) {
                     state.recordedLapLengthMeters = trackLength
                 }
             }
             // The lap list is cleared whether or not a length was stored, while `trackPoints`
             // keeps the full trail.
             currentLapPoints.clear()
        }
        // Updated on every run, including the first one, so the next lap change compares against
        // this value.
        state.prevLap = currentLap
    }

    // Add Points
    LaunchedEffect(positionX, positionZ, throttle, brake) {
        if (positionX == 0f && positionZ == 0f) return@LaunchedEffect

        // The search skips trailing gap markers, so distances are measured from the last real
        // position.
        val lastValidPoint = trackPoints.lastOrNull { it != null }
        if (lastValidPoint == null) {
            val start = MapDataPoint(positionX, positionZ, speedKmh, throttle, brake)
            trackPoints.add(start)
            currentLapPoints.add(start)
        } else {
            val dist = sqrt(
                (positionX - lastValidPoint.x) * (positionX - lastValidPoint.x) +
                    (positionZ - lastValidPoint.z) * (positionZ - lastValidPoint.z)
            )
            // This is true when the brake or throttle has crossed the 5 threshold since the last
            // stored point. For example, brake 0 before and 40 now gives true.
            val stateChanged = (brake > 5f) != (lastValidPoint.brake > 5f) ||
                (throttle > 5f) != (lastValidPoint.throttle > 5f)
            // A very large jump resets the trail; a smaller jump starts a new segment (null marks the gap)
            if (dist > 5000f) {
                trackPoints.clear()
                currentLapPoints.clear()
                state.recordedLapLengthMeters = 0f
                val next = MapDataPoint(positionX, positionZ, speedKmh, throttle, brake)
                trackPoints.add(next)
                currentLapPoints.add(next)
            } else if (dist > 150f) {
                trackPoints.add(null)
                currentLapPoints.add(null)
                val next = MapDataPoint(positionX, positionZ, speedKmh, throttle, brake)
                trackPoints.add(next)
                currentLapPoints.add(next)
            } else if (dist >= 4f || stateChanged && dist >= 1.5f) {
                val next = MapDataPoint(positionX, positionZ, speedKmh, throttle, brake)
                trackPoints.add(next)
                currentLapPoints.add(next)
            }
        }
    }

    // Active track length: the recorded lap length when available, otherwise the length of the recorded trail.
    val activePathLengthMeters = remember(trackPoints.size) {
        // This is recomputed only when `trackPoints.size` changes. A recorded lap over 200 m is
        // used first, and otherwise the length is the sum of every non-gap segment across the
        // whole trail, covering all laps driven so far.
        if (state.recordedLapLengthMeters > 200f) {
            state.recordedLapLengthMeters
        } else {
            var manualLength = 0f
            for (i in 0 until trackPoints.size - 1) {
                val p1 = trackPoints[i]
                val p2 = trackPoints[i + 1]
                if (p1 != null && p2 != null) {
                    manualLength += sqrt((p2.x - p1.x)*(p2.x - p1.x) + (p2.z - p1.z)*(p2.z - p1.z))
                }
            }
            manualLength
        }
    }

    // Active track selection states
    var userSelectedTrack by remember { mutableStateOf<TrackMetadata?>(null) }
    var autoDetectedTrack by remember { mutableStateOf<TrackMetadata?>(null) }

    var candidates by remember { mutableStateOf<List<TrackMetadata>>(emptyList()) }
    var showLayoutPickerDialog by remember { mutableStateOf(false) }
    var hasCheckedEntry by remember { mutableStateOf(false) }
    var cardAnnouncedTrackId by remember { mutableStateOf<String?>(null) }

    // Match the track by the first recorded point, falling back to the current position.
    val firstTrackPoint = trackPoints.firstOrNull { it != null }
    val contextX = firstTrackPoint?.x ?: positionX
    val contextZ = firstTrackPoint?.z ?: positionZ
    // `rotationYaw` is a key, so matching reruns on every yaw change until a track is known. After
    // that, the guard makes the effect do nothing.
    LaunchedEffect(contextX, contextZ, inRace, rotationYaw) {
        if (inRace && userSelectedTrack == null && autoDetectedTrack == null) {
            if (contextX != 0f || contextZ != 0f) {
                val foundCandidates = GT7TrackRepository.findCandidatesByPitstopLine(
                    contextX, z = contextZ, rotationYaw = rotationYaw
                )
                candidates = foundCandidates
                // Only a single match is adopted automatically. With several matches, they stay in
                // `candidates` for the layout dialog list.
                if (foundCandidates.size == 1) {
                    autoDetectedTrack = foundCandidates.first()
                }
            }
        }
    }

    // Apply an announced track id
    LaunchedEffect(announcedTrackId) {
        // An unknown id is ignored. A known id that differs from the detected track clears the
        // trail and the lap length, because those points belong to another track.
        if (announcedTrackId != null) {
            val matchedTrack = GT7TrackRepository.getAllTracks().find { it.id == announcedTrackId }
            if (matchedTrack != null) {
                if (autoDetectedTrack?.id != announcedTrackId) {
                    trackPoints.clear()
                    currentLapPoints.clear()
                    state.recordedLapLengthMeters = 0f

                    // A manual pick survives only if it is the announced track. Either way, the
                    // announced track becomes the detected one.
                    if (userSelectedTrack?.id != announcedTrackId) {
                        userSelectedTrack = null
                    }
                }
                autoDetectedTrack = matchedTrack
            }
        }
    }

    // Track shown on the card: a manual selection wins over the detected one
    val displayTrack = userSelectedTrack ?: autoDetectedTrack

    // Info Box expanded states
    var isTrackInfoExpanded by remember { mutableStateOf(false) }
    var expandTimerKey by remember { mutableStateOf(0) }

    // Expand the info box whenever the shown track changes
    var lastNotifiedTrackIdState by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(displayTrack?.id) {
        // `lastNotifiedTrackIdState` stops a second expansion when the shown id returns to the
        // same value. For example, the sequence A, then null, then A expands only once.
        if (displayTrack != null && displayTrack.id != lastNotifiedTrackIdState) {
            lastNotifiedTrackIdState = displayTrack.id
            isTrackInfoExpanded = true
            expandTimerKey++
        }
    }
    // Any key change cancels a pending delay and starts the timer again. Incrementing
    // `expandTimerKey` restarts the five seconds even when the box is already open. While the
    // dialog is open no collapse happens, and closing the dialog starts a fresh countdown.
    LaunchedEffect(isTrackInfoExpanded, expandTimerKey, displayTrack?.id, showLayoutPickerDialog) {
        if (isTrackInfoExpanded && displayTrack != null && !showLayoutPickerDialog) {
            delay(5000L)
            isTrackInfoExpanded = false
        }
    }

    // Pulsing marker scale
    val infiniteTransition = rememberInfiniteTransition()
    // The marker radius eases from 4 to 10 and back, taking 800 ms in each direction.
    val pulsingRadius by infiniteTransition.animateFloat(
        initialValue = 4f,
        targetValue = 10f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 800),
            repeatMode = RepeatMode.Reverse
        )
    )
    var mapZoom by remember { mutableStateOf(1f) }

    DashboardCard(
        title = "Track Map",
        modifier = modifier,
        icon = {
            Icon(Icons.Default.LocationOn, contentDescription = null)
        }
    ) {
        // `scope` is the receiver of the card's content lambda, handed through to the content.
        TrackMapContent(
            trackPoints = trackPoints,
            displayTrack = displayTrack,
            positionX = positionX,
            positionZ = positionZ,
            currentLapPoints = currentLapPoints,
            currentCorners = currentCorners,
            referenceCorners = referenceCorners,
            mapZoom = mapZoom,
            pulsingRadius = pulsingRadius,
            isTrackInfoExpanded = isTrackInfoExpanded,
            expandTimerKey = expandTimerKey,
            showLayoutPickerDialog = showLayoutPickerDialog,
            userSelectedTrack = userSelectedTrack,
            state = state,
            scope = this
        )
    }

    if (showLayoutPickerDialog) {
        AlertDialog(
            onDismissRequest = { showLayoutPickerDialog = false },
            title = {
                Text(
                    text = "Select Track Layout",
                    color = CyberCyan,
                    style = TextStyle(
                        fontFamily = FontFamily.Monospace,
                        fontWeight = FontWeight.Black,
                        fontSize = 16.sp
                    )
                )
            },
            text = {
                LazyColumn(
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // The list shows the pitstop-matched candidates, or every track in the
                    // repository when no candidates were found.
                    items(candidates.ifEmpty { GT7TrackRepository.getAllTracks() }) { track ->
                        val isSelected = displayTrack?.id == track.id
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 6.dp)
                                .background(
                                    color = if (isSelected) CyberCyan.copy(alpha = 0.12f) else Color.Transparent,
                                    shape = RoundedCornerShape(4.dp)
                                )
                                .clickable {
                                    // A pick overrides detection, reports the id to the caller,
                                    // and reopens the info box. Incrementing the key restarts its
                                    // collapse timer.
                                    userSelectedTrack = track
                                    onManualTrackSelected(track.id)
                                    isTrackInfoExpanded = true
                                    expandTimerKey++
                                    showLayoutPickerDialog = false
                                }
                                .padding(horizontal = 12.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = track.location ?: "Unknown Location",
                                color = if (isSelected) CyberCyan else AsphaltGrey,
                                style = TextStyle(fontFamily = FontFamily.Monospace, fontSize = 12.sp, letterSpacing = 0.5.sp),
                                modifier = Modifier.weight(1f),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                            Spacer(modifier = Modifier.width(8.dp))
                            Text(
                                text = track.displayName,
                                color = if (isSelected) Color.White else AsphaltGrey.copy(alpha = 0.92f),
                                fontSize = 12.sp,
                                modifier = Modifier.weight(2f),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                        Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(AsphaltGrey.copy(alpha = 0.15f)))
                    }
                    
                    // Add "None / Clear Override" option
                    item {
                        Text(
                            text = "Clear Manual Track Selection",
                            color = AsphaltGrey,
                            fontSize = 11.sp,
                            fontFamily = FontFamily.Monospace,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 10.dp)
                                .clickable {
                                    // Clearing the selection only drops the manual pick, so the
                                    // display falls back to the detected track. It does not call
                                    // `onManualTrackSelected`.
                                    userSelectedTrack = null
                                    showLayoutPickerDialog = false
                                }
                                .padding(horizontal = 8.dp)
                        )
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = { showLayoutPickerDialog = false }) {
                    Text("CANCEL", color = AsphaltGrey, fontWeight = FontWeight.Bold)
                }
            },
            containerColor = Color(0xFF0F172A),
            shape = RoundedCornerShape(12.dp)
        )
    }

}
