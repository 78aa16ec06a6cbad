/*
 * Draws a live track map from car positions and lets the user choose which track layout is shown.
 * A position effect samples positions into the state's two point lists: trackPoints holds the
 * whole session and currentLapPoints the current lap, and a null entry in either marks a break in
 * the line. A lap-change effect measures the finished lap and then clears the lap list. Two more
 * effects set the detected track, one from the start position and heading and one from an id
 * announced by the caller, and a pick from the picker dialog overrides both. At draw time the
 * bounding box of all non-null points fits the map into the canvas, and the lap line, the corner
 * labels and the car dot are projected with the same scale and offsets.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.RepeatMode
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnonex.pitcrewhub.telemetry.model.GT7TrackRepository
import com.garnonex.pitcrewhub.telemetry.model.TrackMetadata

/**
 * A position with both coordinates at zero counts as no data here: no point is recorded from it.
 * The car dot is drawn when either coordinate is non-zero. A pedal counts as pressed when its
 * value is above 5. referenceCorners supplies the apexes that current-lap corner speeds are
 * compared against.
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
    // Both lists belong to state and are changed in place by the effects and the reset icon below.
    // Any other holder of the same state object therefore sees them cleared or grown. A null entry
    // is a break between line segments.
    val trackPoints = state.trackPoints
    val currentLapPoints = state.currentLapPoints

    // Corner apexes of the current lap, recomputed when the lap point count changes
    val currentCorners = remember(currentLapPoints.size) {
        // Break markers are dropped before corner detection, so the points on either side of a
        // break reach detectCorners as neighbours. The block reruns only when the lap list changes
        // size, not when its content changes at the same size.
        val activeNonNullPoints = currentLapPoints.filterNotNull()
        detectCorners(activeNonNullPoints)
    }

    // On a new lap, store the finished lap's length (if plausible) and clear the lap line
    LaunchedEffect(currentLap) {
        // A prevLap of -1 means no lap value has been seen yet, so the first value is only stored
        // and nothing is cleared. Any change in the lap number counts as a new lap, whether it
        // goes up or down.
        if (state.prevLap != -1 && currentLap != state.prevLap) {
            // A lap with fewer than 10 entries, breaks included, is cleared without being
            // measured.
            if (currentLapPoints.size >= 10) {
                var lapLen = 0f
                // Sums the straight segments between neighbouring entries in the x-z plane. A
                // segment that touches a null break is skipped, so a jump across a gap adds
                // nothing. Example: (0,0), (3,4), null, (100,0) gives 5.
                for (i in 0 until currentLapPoints.size - 1) {
                    val p1 = currentLapPoints[i]
                    val p2 = currentLapPoints[i + 1]
                    if (p1 != null && p2 != null) {
                        lapLen += Math.sqrt(((p2.x - p1.x) * (p2.x - p1.x) + (p2.z - p1.z) * (p2.z - p1.z)).toDouble()).toFloat()
                    }
                }
                // Only a total above 200 is stored. A short or aborted lap leaves the previously
                // stored length in place.
                if (lapLen > 200f) {
                    state.recordedLapLengthMeters = lapLen
                }
            }
            // Only the lap list restarts; trackPoints keeps the line of every lap in the session.
            currentLapPoints.clear()
        }
        // Kept on state rather than in a local, so the comparison survives recomposition.
        state.prevLap = currentLap
    }

    // Keyed on position and pedals only, so a change in speed alone records nothing. speedKmh is
    // stored at whatever value it holds when the effect runs.
    LaunchedEffect(positionX, positionZ, throttle, brake) {
        // The origin is never recorded, because both coordinates at zero means no position.
        if (positionX == 0f && positionZ == 0f) return@LaunchedEffect
        
        // Skipping nulls means a trailing break marker is never used as the point to measure from.
        val lastValidPoint = trackPoints.lastOrNull { it != null }
        if (lastValidPoint == null) {
            // The first real point goes into both lists with no distance check.
            val freshPoint = MapDataPoint(positionX, positionZ, speedKmh, throttle, brake)
            trackPoints.add(freshPoint)
            currentLapPoints.add(freshPoint)
        } else {
            // Planar distance from the last recorded point, ignoring height. It decides between a
            // break, a full reset, a normal sample, or dropping the position.
            val dist = Math.sqrt(((positionX - lastValidPoint.x) * (positionX - lastValidPoint.x) + (positionZ - lastValidPoint.z) * (positionZ - lastValidPoint.z)).toDouble()).toFloat()
            
            // Check for action changes (Throttle->Brake)
            val isBrakeChange = (brake > 5f) != (lastValidPoint.brake > 5f)
            // Each pedal is reduced to on (above 5) or off. Example: a last point with throttle 80
            // and brake 0, followed by throttle 0 and brake 40, flips both pedals, so stateChanged
            // is true.
            val isThrottleChange = (throttle > 5f) != (lastValidPoint.throttle > 5f)
            val stateChanged = isBrakeChange || isThrottleChange

            // A move of more than 150 and up to 5000 starts a new segment instead of joining the
            // old one, so no straight line is drawn across the jump. The same point object goes
            // into both lists.
            if (dist > 150f && dist <= 5000f) {
                // Large jump: insert a gap separator, then record the new point
                trackPoints.add(null)
                currentLapPoints.add(null)
                val safePoint = MapDataPoint(positionX, positionZ, speedKmh, throttle, brake)
                trackPoints.add(safePoint)
                currentLapPoints.add(safePoint)
            } else if (dist > 5000f) {
                // Jump over 5 km: clear the recorded path and start over
                trackPoints.clear()
                currentLapPoints.clear()
                // The stored lap length is dropped as well, since it was measured on the line that
                // was just cleared.
                state.recordedLapLengthMeters = 0f
                val freshPoint = MapDataPoint(positionX, positionZ, speedKmh, throttle, brake)
                trackPoints.add(freshPoint)
                currentLapPoints.add(freshPoint)
            } else if (dist >= 4f || (stateChanged && dist >= 1.5f)) {
                // Log standard track tracking or record immediate context change (e.g. Throttle->Brake)
                val freshPoint = MapDataPoint(positionX, positionZ, speedKmh, throttle, brake)
                // A normal sample needs a move of at least 4, or at least 1.5 when a pedal has
                // just flipped; anything shorter is dropped. Example: a move of 3 with a
                // throttle-to-brake flip is recorded, a move of 3 with no flip is not, and a move
                // of 1 never is.
                trackPoints.add(freshPoint)
                currentLapPoints.add(freshPoint)
            }
        }
    }

    // Calculate the active path length: use stored lap length if available (> 200m), otherwise derive current partial distance
    val activePathLengthMeters = remember(trackPoints.size) {
        // Keyed on trackPoints.size, so the value updates as points are added but not when only
        // recordedLapLengthMeters changes. The fallback sums trackPoints, which spans every lap
        // since the last clear, not only the current lap.
        if (state.recordedLapLengthMeters > 200f) {
            state.recordedLapLengthMeters
        } else {
            var calcLen = 0f
            // With fewer than two points the loop runs zero times and the length is 0.
            for (i in 0 until trackPoints.size - 1) {
                val p1 = trackPoints[i]
                val p2 = trackPoints[i + 1]
                if (p1 != null && p2 != null) {
                    calcLen += Math.sqrt(((p2.x - p1.x) * (p2.x - p1.x) + (p2.z - p1.z) * (p2.z - p1.z)).toDouble()).toFloat()
                }
            }
            calcLen
        }
    }

    // A pick from the picker. While it is set it is shown instead of the detected track, and it
    // also stops automatic detection.
    var userSelectedTrack by remember { mutableStateOf<com.garnonex.pitcrewhub.telemetry.model.TrackMetadata?>(null) }
    // Set either by a single pitstop-line candidate or by an announced id. The reset icon leaves
    // it in place.
    var autoDetectedTrack by remember { mutableStateOf<com.garnonex.pitcrewhub.telemetry.model.TrackMetadata?>(null) }
    // Filled by the detection effect and listed first in the picker. It keeps its last value once
    // a track is set, because detection stops running after that.
    var candidateTracks by remember { mutableStateOf<List<com.garnonex.pitcrewhub.telemetry.model.TrackMetadata>>(emptyList()) }
    var showLayoutPicker by remember { mutableStateOf(false) }
    var hasCheckedEntry by remember { mutableStateOf(false) }
    var cardAnnouncedTrackId by remember { mutableStateOf<String?>(null) }
    
    // The entry point is the first recorded point, or the live position while nothing is recorded.
    // Detection therefore looks at where recording began, not where the car is now.
    val firstTrackPoint = trackPoints.firstOrNull { it != null }
    val entryX = firstTrackPoint?.x ?: positionX
    val entryZ = firstTrackPoint?.z ?: positionZ

    // Detect the track layout from the start position and heading
    LaunchedEffect(entryX, entryZ, inRace, rotationYaw) {
        // Runs only during a race and only while neither a manual nor a detected track exists.
        // Because rotationYaw is a key, it queries again on every heading change until a track is
        // found.
        if (inRace && userSelectedTrack == null && autoDetectedTrack == null) {
            if (entryX != 0f || entryZ != 0f) {
                // The lookup pairs the entry coordinates with the current yaw, not with the yaw
                // the car had at the entry point.
                val candidates = GT7TrackRepository.findCandidatesByPitstopLine(entryX, entryZ, rotationYaw)
                candidateTracks = candidates
                // Exactly one candidate is taken automatically. With none or several, the list is
                // only stored for the picker and the user has to choose.
                if (candidates.size == 1) {
                    autoDetectedTrack = candidates.first()
                } else if (candidates.size > 1) {
                    // Several candidates: no automatic pick
                }
            }
        }
    }

    // React to announced track changes from outside components
    LaunchedEffect(announcedTrackId) {
        // A null id, or an id not found in allTracks, leaves every value unchanged.
        if (announcedTrackId != null) {
            val matchedTrack = GT7TrackRepository.allTracks.find { it.id == announcedTrackId }
            if (matchedTrack != null) {
                // A different track than the detected one: reset local tracking buffers
                if (autoDetectedTrack?.id != announcedTrackId) {
                    trackPoints.clear()
                    currentLapPoints.clear()
                    state.recordedLapLengthMeters = 0f
                    if (userSelectedTrack?.id != announcedTrackId) {
                        userSelectedTrack = null
                    }
                }
                // The announced track replaces any detected one, and because autoDetectedTrack is
                // now set, the detection effect stops querying.
                autoDetectedTrack = matchedTrack
            }
        }
    }

    // A manual pick wins over the detected track.
    val displayTrack = userSelectedTrack ?: autoDetectedTrack

    val infiniteTransition = rememberInfiniteTransition()
    // The halo radius swings from 4 to 10 dp and back, 800 ms each way. It is read inside the
    // canvas, so the halo pulses continuously.
    val pulseRadius by infiniteTransition.animateFloat(
        initialValue = 4f,
        targetValue = 10f,
        animationSpec = infiniteRepeatable(
            animation = tween(800),
            repeatMode = RepeatMode.Reverse
        )
    )

    // Map zoom factor
    var zoomLevel by remember { mutableStateOf(1f) }

    // The Box holds the map and the reset icon. The picker dialog is composed outside the card.
    DashboardCard(
        modifier = modifier,
        title = "Track Map",
        icon = {
        },
        body = {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                BoxWithConstraints(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(start = 12.dp, top = 6.dp, end = 12.dp, bottom = 12.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // Until the first point exists the card shows only this prompt. The track
                    // header, zoom buttons and legend appear once a point has been recorded.
                    if (trackPoints.isEmpty()) {
                        Text("Drive to map circuit...", color = Color.Gray, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                    } else {
                        // The bounding box covers every non-null point of the session, not just
                        // the current lap, so the map frames everything recorded so far.
                        var minX = Float.MAX_VALUE
                        var maxX = -Float.MAX_VALUE
                        var minZ = Float.MAX_VALUE
                        var maxZ = -Float.MAX_VALUE

                        for (pt in trackPoints) {
                            if (pt != null) {
                                if (pt.x < minX) minX = pt.x
                                if (pt.x > maxX) maxX = pt.x
                                if (pt.z < minZ) minZ = pt.z
                                if (pt.z > maxZ) maxZ = pt.z
                            }
                        }

                        // A range is zero when all points share that coordinate, for example with
                        // a single point. The scale below then falls back to 1 on that axis.
                        val rangeX = maxX - minX
                        val rangeZ = maxZ - minZ
                        // The Path object is reused between frames and reset before each rebuild.
                        val path = remember { Path() }
                        val lapPath = remember { Path() }
                        val textMeasurer = rememberTextMeasurer()

                        Canvas(modifier = Modifier.fillMaxSize()) {
                            val w = size.width
                            val h = size.height
                            
                            val viewportCenterX = w / 2f
                            val viewportCenterY = h / 2f
                            
                            // The map fills 85% of the tighter axis, which keeps the aspect ratio.
                            // Example: a 400x300 px canvas with ranges 200 and 300 gives 1.7 and
                            // 0.85, so fitScale is 0.85.
                            val fitScaleX = if (rangeX > 0f) (w * 0.85f / rangeX) else 1f
                            val fitScaleZ = if (rangeZ > 0f) (h * 0.85f / rangeZ) else 1f
                            val fitScale = minOf(fitScaleX, fitScaleZ)
                            
                            val scale = fitScale * zoomLevel
                            
                            // When zoomed in with a known position, the car is pinned to the
                            // canvas centre. At zoom 1 the bounding box is centred instead.
                            // Example: w 400, rangeX 200 and scale 0.85 leave (400-170)/2 = 115 px
                            // of margin, so minX lands at x 115.
                            val offsetX = if (zoomLevel > 1f && positionX != 0f && positionZ != 0f) {
                                viewportCenterX - positionX * scale
                            } else {
                                ((w - rangeX * scale) / 2f) - minX * scale
                            }
                            // Same rule for the vertical axis, with world z drawn as screen y.
                            val offsetY = if (zoomLevel > 1f && positionX != 0f && positionZ != 0f) {
                                viewportCenterY - positionZ * scale
                            } else {
                                ((h - rangeZ * scale) / 2f) - minZ * scale
                            }

                            // Background grid
                            val gridStep = 40.dp.toPx()
                            // Grid lines are spaced 40 dp in screen space, so they do not move
                            // with panning or zoom.
                            var xOffset = 0f
                            while (xOffset < w) {
                                drawLine(color = Color.White.copy(alpha = 0.05f), start = Offset(xOffset, 0f), end = Offset(xOffset, h), strokeWidth = 1f)
                                xOffset += gridStep
                            }
                            var yOffset = 0f
                            while (yOffset < h) {
                                drawLine(color = Color.White.copy(alpha = 0.05f), start = Offset(0f, yOffset), end = Offset(w, yOffset), strokeWidth = 1f)
                                yOffset += gridStep
                            }

                            // All recorded points as a faint background path
                            if (trackPoints.size >= 2) {
                                // The path is rebuilt from scratch every frame, because scale and
                                // offsets change with zoom and position.
                                path.reset()
                                // After a null, the next point starts a new subpath with moveTo,
                                // so no segment is drawn across a break.
                                var isFirstPt = true
                                for (pt in trackPoints) {
                                    if (pt == null) {
                                        isFirstPt = true
                                        continue
                                    }
                                    val targetX = pt.x * scale + offsetX
                                    val targetY = pt.z * scale + offsetY
                                    if (isFirstPt) {
                                        path.moveTo(targetX, targetY)
                                        isFirstPt = false
                                    } else {
                                        path.lineTo(targetX, targetY)
                                    }
                                }
                                // The faint session line is 6 dp per zoom level, capped at 16 dp.
                                // Zoom 1 gives 6 dp, zoom 2 gives 12 dp, and zoom 3 and above give
                                // 16 dp.
                                drawPath(
                                    path = path,
                                    color = Color.LightGray.copy(alpha = 0.25f),
                                    style = Stroke(width = (6f * zoomLevel).coerceAtMost(16f).dp.toPx())
                                )
                            }

                            // The lap line is drawn over the session line with the same
                            // projection. getDrivingState turns each point's pedal values into its
                            // colour state.
                            if (currentLapPoints.size >= 2) {
                                val projectedPoints = currentLapPoints.map { p ->
                                    if (p == null) {
                                        // A break becomes an entry at (0, 0) with true as the
                                        // fourth argument. The projected list therefore keeps one
                                        // entry per lap entry, breaks included.
                                        ProjectedTrackPoint(0f, 0f, DrivingState.ACCELERATING, true)
                                    } else {
                                        ProjectedTrackPoint(
                                            p.x * scale + offsetX,
                                            p.z * scale + offsetY,
                                            getDrivingState(p.throttle, p.brake)
                                        )
                                    }
                                }
                                
                                // 1.1 dp per zoom step, held between 1 dp and 3.5 dp. Example: zoom
                                // 15 gives 16.5 dp, which is capped at 3.5 dp (10.5 px at density
                                // 3).
                                val stroke = (1.1f * zoomLevel).dp.toPx().coerceIn(1.dp.toPx(), 3.5f.dp.toPx())
                                // Receives zoomLevel as well as the stroke computed above, which
                                // it uses as the base width, plus one colour each for
                                // accelerating, braking and coasting.
                                drawDynamicTrackLine(
                                    points = projectedPoints, 
                                    baseStrokeWidth = stroke,
                                    accelColor = Color.Green,
                                    brakeColor = Color(0xFFEF4444),
                                    coastColor = Color(0xFFE2E8F0),
                                    zoomLevel = zoomLevel
                                )
                            }

                            // Corner apexes of the current lap, compared with the reference lap
                            for (apex in currentCorners) {
                                // Apexes use the same projection as the lines, so their dots and
                                // labels sit on the drawn path.
                                val ax = apex.x * scale + offsetX
                                val ay = apex.z * scale + offsetY
                                
                                var closestRef: CornerApex? = null
                                var minDistance = 100f // Match within 100m in track space
                                // Each closer match lowers the limit, so the nearest reference
                                // strictly under 100 wins. On a tie the earlier one in the list
                                // stays. With no reference that close, the label shows only the
                                // speed.
                                for (ref in referenceCorners) {
                                    val dist = Math.sqrt(((ref.x - apex.x) * (ref.x - apex.x) + (ref.z - apex.z) * (ref.z - apex.z)).toDouble()).toFloat()
                                    if (dist < minDistance) {
                                        minDistance = dist
                                        closestRef = ref
                                    }
                                }
                                
                                drawCircle(
                                    color = Color.White,
                                    radius = 2.dp.toPx(),
                                    center = Offset(ax, ay)
                                )
                                    
                                val diffText = if (closestRef != null) {
                                    // Both speeds are cut to whole numbers before subtracting.
                                    // Example: an apex at 123.7 and a reference at 130.2 give 123
                                    // - 130 = -7, shown as " (-7)" in red. A gain shows with a
                                    // plus sign in blue, and equal speeds show " (=)" in green.
                                    val diff = apex.speedKmh.toInt() - closestRef.speedKmh.toInt()
                                    if (diff > 0) " (+$diff)" else if (diff < 0) " ($diff)" else " (=)"
                                } else {
                                    ""
                                }
                                // Repeats the same difference to pick the colour. The transparent
                                // case is never drawn, because diffText is empty whenever no
                                // reference matched.
                                val diffColor = if (closestRef != null) {
                                    val diff = apex.speedKmh.toInt() - closestRef.speedKmh.toInt()
                                    if (diff > 0) Color(0xFF3B82F6) else if (diff < 0) Color(0xFFEF4444) else Color(0xFF22C55E)
                                } else {
                                    Color.Transparent
                                }
                                
                                // The speed uses the base text style, and the difference gets its
                                // own colour span.
                                val annotatedText = buildAnnotatedString {
                                    append(apex.speedKmh.toInt().toString())
                                    if (diffText.isNotEmpty()) {
                                        withStyle(SpanStyle(color = diffColor)) {
                                            append(diffText)
                                        }
                                    }
                                }
                                    
                                // The label sits 4 dp right of and 8 dp above the apex dot. The
                                // font grows with zoom only up to 1.5x: 13.5 sp at zoom 1 and
                                // 20.25 sp from zoom 1.5 upward.
                                drawText(
                                    textMeasurer = textMeasurer,
                                    text = annotatedText,
                                    topLeft = Offset(ax + 4.dp.toPx(), ay - 8.dp.toPx()),
                                    style = TextStyle(
                                        color = Color.White,
                                        fontSize = (13.5f * zoomLevel.coerceAtMost(1.5f)).sp, 
                                        fontWeight = FontWeight.Bold
                                    )
                                )
                            }
                            
                            // Car position: pulsing halo and a dot that grows with zoom up to 10dp
                            if (positionX != 0f || positionZ != 0f) {
                                // Drawn last, so the car sits on top of the lines and labels.
                                val mappedX = positionX * scale + offsetX
                                val mappedY = positionZ * scale + offsetY
                                
                                // The halo uses the animated radius. The solid dot is 8 dp at zoom
                                // 2 and stays at 10 dp from zoom 2.5 on.
                                drawCircle(color = Color(0xFFF97316).copy(alpha = 0.3f), radius = pulseRadius.dp.toPx(), center = Offset(mappedX, mappedY))
                                drawCircle(color = Color(0xFFF97316), radius = (4f * zoomLevel).coerceAtMost(10f).dp.toPx(), center = Offset(mappedX, mappedY))
                            }
                        }
                        
                        // Map Zoom Buttons Overlay anchored at the top-right corner
                        Column(
                            modifier = Modifier
                                .align(Alignment.TopEnd)
                                .offset(x = 8.dp, y = (-8).dp)
                                .background(Color(0x88000000), RoundedCornerShape(8.dp)),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            // Zoom moves in steps of 0.5 between 1 and 15, which gives 29 levels.
                            // Any level above 1 switches the map to following the car.
                            IconButton(onClick = { zoomLevel = (zoomLevel + 0.5f).coerceAtMost(15f) }) {}
                            IconButton(onClick = { zoomLevel = (zoomLevel - 0.5f).coerceAtLeast(1f) }) {}
                        }
                        
                        // Display track info header if detected/selected
                        if (displayTrack != null) {
                            // Tapping the header opens the picker.
                            Column(
                                modifier = Modifier
                                    .align(Alignment.TopStart)
                                    .offset(x = (-8).dp, y = (-8).dp)
                                    .clip(RoundedCornerShape(6.dp))
                                    .background(Color(0xFF0F172A).copy(alpha = 0.88f))
                                    .clickable { showLayoutPicker = true }
                                    .pointerHoverIcon(PointerIcon.Hand)
                                    .padding(horizontal = 8.dp, vertical = 4.dp),
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start
                            ) {
                                Row(
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Text(
                                        text = "${displayTrack.nameLong} ▼",
                                        color = Color(0xFF38BDF8),
                                        fontSize = 11.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                    // The (Manual) tag appears only when the shown track came from
                                    // the picker, not from detection or an announced id.
                                    if (userSelectedTrack != null) {
                                        Spacer(modifier = Modifier.width(4.dp))
                                        Text(
                                            text = "(Manual)",
                                            color = Color(0xFFFBBF24),
                                            fontSize = 9.sp,
                                            fontWeight = FontWeight.Bold
                                        )
                                    }
                                }
                                // The track length is shown in whole metres, truncated.
                                Text(
                                    text = "${displayTrack.country} • ${displayTrack.cornerCount} Turns • ${displayTrack.lengthMeters.toInt()}m",
                                    color = Color(0xFF94A3B8),
                                    fontSize = 9.sp,
                                    fontWeight = FontWeight.Medium
                                )
                            }
                        } else {
                            // Manual selection entry button
                            Row(
                                modifier = Modifier
                                    .align(Alignment.TopStart)
                                    .clip(RoundedCornerShape(6.dp))
                                    .background(Color(0xFF0F172A).copy(alpha = 0.75f))
                                    .clickable { showLayoutPicker = true }
                                    .pointerHoverIcon(PointerIcon.Hand)
                                    .padding(horizontal = 8.dp, vertical = 4.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text(
                                    text = "Select Track Layout ▼",
                                    color = Color(0xFFFBBF24),
                                    fontSize = 10.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }

                            // The legend and the recorded extent appear only while no track is
                            // shown. The extent is the bounding box with each side truncated to a
                            // whole number.
                            Row(
                                modifier = Modifier
                                    .align(Alignment.BottomStart)
                                    .padding(bottom = 2.dp),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                TrackMapLegend()
                                Text(
                                    text = "${rangeX.toInt()}m x ${rangeZ.toInt()}m",
                                    color = Color.LightGray.copy(alpha = 0.5f),
                                    fontSize = 9.sp
                                )
                            }
                        }
                    }
                }

                // Reset button
                Icon(
                    imageVector = Icons.Default.Refresh,
                    contentDescription = "Reset Map",
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(8.dp)
                        .size(20.dp)
                        .clickable {
                            // Clears both lists, the stored lap length and the manual pick. The
                            // detected track stays, and because detection requires
                            // autoDetectedTrack to be null, detection does not run again.
                            trackPoints.clear()
                            currentLapPoints.clear()
                            state.recordedLapLengthMeters = 0f
                            userSelectedTrack = null
                        }
                        .pointerHoverIcon(PointerIcon.Hand),
                    tint = Color.Gray
                )
            }
        }
    )

    // Track Layout Picker Dialog
    if (showLayoutPicker) {
        // Composed only while showLayoutPicker is true. Dismissing, picking a track, the reset
        // entry or the confirm button all set it back to false.
        AlertDialog(
            onDismissRequest = { showLayoutPicker = false },
            containerColor = Color(0xFF0F172A),
            shape = RoundedCornerShape(12.dp),
            title = {
            },
            text = {
                var searchQuery by remember { mutableStateOf("") }
                
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // The search text is remembered inside the dialog, so it starts empty each
                    // time the picker opens.
                    androidx.compose.material3.OutlinedTextField(
                        value = searchQuery,
                        onValueChange = { searchQuery = it },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { },
                        singleLine = true,
                        textStyle = TextStyle(color = Color.White, fontSize = 13.sp),
                        colors = androidx.compose.material3.OutlinedTextFieldDefaults.colors(
                            cursorColor = Color(0xFF38BDF8),
                            focusedBorderColor = Color(0xFF38BDF8),
                            unfocusedBorderColor = Color.Gray.copy(alpha = 0.5f),
                            focusedLabelColor = Color(0xFF38BDF8)
                        )
                    )

                    androidx.compose.foundation.lazy.LazyColumn(
                        modifier = Modifier.height(320.dp)
                    ) {
                        // Option to return to the auto-detected layout
                        if (userSelectedTrack != null && searchQuery.isEmpty()) {
                            // The reset entry appears only with a manual pick and an empty query.
                            // Choosing it returns the display to the detected track and closes the
                            // dialog, without calling onManualTrackSelected.
                            item {
                                Text(
                                    text = "↺ Reset to Auto-Detected Layout",
                                    modifier = Modifier
                                        .fillParentMaxWidth()
                                        .clickable {
                                            userSelectedTrack = null
                                            showLayoutPicker = false
                                        }
                                        .pointerHoverIcon(PointerIcon.Hand)
                                        .padding(horizontal = 4.dp, vertical = 10.dp),
                                    color = Color(0xFFFBBF24),
                                    fontSize = 13.sp,
                                    fontWeight = FontWeight.Bold
                                )
                                HorizontalDivider(color = Color.Gray.copy(alpha = 0.3f))
                            }
                        }

                        // Candidate Tracks
                        val filteredCandidates = if (searchQuery.isBlank()) candidateTracks else candidateTracks.filter { it.nameLong.contains(searchQuery, ignoreCase = true) }
                        // Candidates are filtered by a case-insensitive substring match on
                        // nameLong. A blank query keeps them all.
                        if (filteredCandidates.isNotEmpty()) {
                            item {
                            }
                            items(filteredCandidates) { track ->
                                val isSelected = displayTrack?.id == track.id
                                Text(
                                    text = track.nameLong,
                                    modifier = Modifier
                                        .fillParentMaxWidth()
                                        .pointerHoverIcon(PointerIcon.Hand)
                                        .clickable {
                                            // A pick sets the manual track, closes the dialog and
                                            // passes the track id to the caller.
                                            userSelectedTrack = track
                                            showLayoutPicker = false
                                            onManualTrackSelected(track.id)
                                        }
                                        .background(if (isSelected) Color(0xFF38BDF8).copy(alpha = 0.15f) else Color.Transparent)
                                        .padding(horizontal = 4.dp, vertical = 10.dp),
                                    color = if (isSelected) Color(0xFFE0E0E0) else Color(0xFFE0E0E0),
                                    fontSize = 13.sp,
                                    fontWeight = if (isSelected) FontWeight.Black else FontWeight.Medium
                                )
                            }
                            item {
                            }
                        }

                        // All tracks (Q-Z grouped after A-P)
                        val allTracks = GT7TrackRepository.allTracks
                        // Names whose first letter, after trimming, is Q to Z get a B_ prefix, and
                        // all others get A_. Q-Z therefore come after everything else, and each
                        // group is ordered by upper-cased name. Example: a name starting with a
                        // digit gets A_ and lands in the first group.
                        val sortedTracks = allTracks.sortedBy { track ->
                            val firstChar = track.nameLong.trim().uppercase().take(1)
                            if (firstChar in "Q".."Z") {
                                "B_" + track.nameLong.uppercase()
                            } else {
                                "A_" + track.nameLong.uppercase()
                            }
                        }

                        // Uses the same filter as the candidate list. Tracks already listed as
                        // candidates appear again in this full list.
                        val filteredAllTracks = if (searchQuery.isBlank()) sortedTracks else sortedTracks.filter { it.nameLong.contains(searchQuery, ignoreCase = true) }
                        if (filteredAllTracks.isNotEmpty()) {
                            item {
                            }
                            items(filteredAllTracks) { track ->
                                val isSelected = displayTrack?.id == track.id
                                Text(
                                    text = track.nameLong,
                                    modifier = Modifier
                                        .fillParentMaxWidth()
                                        .pointerHoverIcon(PointerIcon.Hand)
                                        .clickable {
                                            // Same action as a candidate pick: the track is set as
                                            // the manual choice, the dialog closes and the id is
                                            // passed to onManualTrackSelected.
                                            userSelectedTrack = track
                                            showLayoutPicker = false
                                            onManualTrackSelected(track.id)
                                        }
                                        .background(if (isSelected) Color(0xFF38BDF8).copy(alpha = 0.15f) else Color.Transparent)
                                        .padding(horizontal = 4.dp, vertical = 10.dp),
                                    color = if (isSelected) Color(0xFFE0E0E0) else Color(0xFFE0E0E0),
                                    fontSize = 13.sp,
                                    fontWeight = if (isSelected) FontWeight.Black else FontWeight.Medium
                                )
                            }
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = { showLayoutPicker = false }, modifier = Modifier.pointerHoverIcon(PointerIcon.Hand)) {
                }
            }
        )
    }
}
