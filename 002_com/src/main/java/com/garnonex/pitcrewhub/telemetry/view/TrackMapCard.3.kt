/*
 * Renders a telemetry card that draws a track map with a pulsing car marker and a reset control.
 * TrackMapCard keeps the card's UI state in remembered snapshot state and runs an endless pulse
 * animation. It places TrackMapCardContent inside a DashboardCard. That content draws the map
 * through trackMapCardDetails in a padded BoxWithConstraints and overlays a reset icon. State
 * flows down as plain values and back up through setter lambdas, while the two point lists belong
 * to the caller and are cleared in place.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.unit.dp
import com.garnonex.pitcrewhub.telemetry.model.TrackMetadata

/**
 * Orchestrator for the Track Map Card which draws the recorded path points.
 */
@Composable
fun TrackMapCard(
    trackPoints: SnapshotStateList<Offset>,
    referencePoints: List<Offset>,
    positionX: Float,
    positionZ: Float,
    activeTrackPos: Float,
    trackAngle: Float,
    rpm: Float,
    maxRpm: Float,
    currentGear: String,
    speed: Int,
    speedUnit: String,
    isActive: Boolean,
    knownTracks: List<TrackMetadata>,
    currentLapPoints: SnapshotStateList<Offset>,
    currentCorners: List<Offset>,
    referenceCorners: List<String>
) {
    // Each flag survives recomposition through remember but starts over when the card leaves
    // composition and returns.
    var hasCheckedEntry by remember { mutableStateOf(false) }
    var cardAnnouncedTrackId by remember { mutableStateOf("") }
    var isTrackInfoExpanded by remember { mutableStateOf(true) }
    var expandTimerKey by remember { mutableStateOf(0) }
    var lastTrackId by remember { mutableStateOf("") }
    var showLayoutPicker by remember { mutableStateOf(false) }
    var userSelectedTrack by remember { mutableStateOf<TrackMetadata?>(null) }
    // mutableFloatStateOf keeps the length as a primitive float rather than a boxed value.
    var recordedLapLengthMeters by remember { mutableFloatStateOf(0f) }
    // Changed only through the zoomLevel setter lambda handed to the content.
    var zoomLevel by remember { mutableStateOf(1f) }

    // Animated radius of the pulse drawn around the car marker
    val pulseRadius by rememberInfiniteTransition(label = "pulse").animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(1000)),
        label = "pulseRadius"
    )

    // The track to show comes only from the user's pick, so it is null until a layout is chosen
    // and again after a reset.
    val displayTrack = userSelectedTrack

    // UI Structure
    DashboardCard(modifier = Modifier.fillMaxSize()) {
        // Main Dashboard Content
        TrackMapCardContent(
            trackPoints = trackPoints,
            displayTrack = displayTrack,
            positionX = positionX,
            positionZ = positionZ,
            currentLapPoints = currentLapPoints,
            currentCorners = currentCorners,
            referenceCorners = referenceCorners,
            zoomLevel = { zoomLevel = it },
            pulseRadius = pulseRadius,
            isTrackInfoExpanded = { isTrackInfoExpanded = it },
            expandTimerKey = expandTimerKey,
            showLayoutPicker = { showLayoutPicker = it },
            userSelectedTrack = { userSelectedTrack = it },
            recordedLapLengthMeters = { recordedLapLengthMeters = it }
        )
    }
}

/**
 * Inner layout for the track map card: the map area and the reset button.
 */
@Composable
private fun ColumnScope.TrackMapCardContent(
    trackPoints: SnapshotStateList<Offset>,
    displayTrack: TrackMetadata?,
    positionX: Float,
    positionZ: Float,
    currentLapPoints: SnapshotStateList<Offset>,
    currentCorners: List<Offset>,
    referenceCorners: List<String>,
    zoomLevel: (Float) -> Unit,
    pulseRadius: Float,
    isTrackInfoExpanded: (Boolean) -> Unit,
    expandTimerKey: Int,
    showLayoutPicker: (Boolean) -> Unit,
    userSelectedTrack: ((TrackMetadata?) -> Unit),
    recordedLapLengthMeters: (Float) -> Unit
) {
    // The map area is added first and the icon second, so the TopEnd-aligned reset icon draws on
    // top of the map.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // The padding leaves the map 12 dp at the sides and bottom and 6 dp at the top. The
        // constraints seen inside this scope describe that padded area.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .padding(start = 12.dp, top = 6.dp, end = 12.dp, bottom = 12.dp),
            contentAlignment = Alignment.Center
        ) {
            // Writes travel back to TrackMapCard through setter lambdas, and each write makes that
            // composable recompose. The BoxWithConstraints scope is passed as boxScope so the
            // details function can read the padded area's constraints. recordedLapLengthMeters is
            // not passed here; only the reset handler below uses it.
            trackMapCardDetails(
                trackPoints = trackPoints,
                displayTrack = displayTrack,
                positionX = positionX,
                positionZ = positionZ,
                currentLapPoints = currentLapPoints,
                currentCorners = currentCorners,
                referenceCorners = referenceCorners,
                zoomLevel = zoomLevel,
                pulseRadius = pulseRadius,
                isTrackInfoExpanded = isTrackInfoExpanded,
                expandTimerKey = expandTimerKey,
                showLayoutPicker = showLayoutPicker,
                userSelectedTrack = userSelectedTrack,
                boxScope = this@BoxWithConstraints
            )
        }

        // Reset button: clears the recorded paths and the selected track
        Icon(
            imageVector = Icons.Default.Refresh,
            contentDescription = "Reset Map",
            modifier = Modifier.align(Alignment.TopEnd).padding(8.dp).size(20.dp)
                .clickable {
                    // Clearing the caller-owned SnapshotStateLists in place notifies every
                    // composable that reads them, so the drawn paths empty on the next frame.
                    trackPoints.clear()
                    currentLapPoints.clear()
                    // Zeroing the length keeps it consistent with the now-empty lap path.
                    recordedLapLengthMeters(0f)
                    // Setting the pick to null turns displayTrack back to null on the next
                    // recomposition, so no track layout is shown until the user picks one again.
                    userSelectedTrack(null)
                }.pointerHoverIcon(PointerIcon.Hand),
            tint = Color.Gray
        )
    }
}
