package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.sp
import com.garnonex.pitcrewhub.telemetry.protocol.GTData

@Composable
fun ReplayTrackMapCard(
    modifier: Modifier = Modifier,
    lapDataList: List<GTData>,
    fullTrackPoints: List<Offset>,
    currentFrameIndex: Int,
    currentPosition: Offset
) {
    // Corner detection is recomputed only when the lap data changes
    val corners = remember(lapDataList) {
        detectCorners(
            lapDataList.map {
                // Only X and Z are taken as the flat map plane, along with speed, throttle and
                // brake for each sample.
                MapDataPoint(it.positionX, it.positionZ, it.carSpeed, it.throttle, it.brake)
            }
        )
    }
    val infiniteTransition = rememberInfiniteTransition()
    // The marker radius swings from 4 to 10 and back, taking 800 ms each way.
    val pulseRadius by infiniteTransition.animateFloat(
        initialValue = 4f,
        targetValue = 10f,
        animationSpec = infiniteRepeatable(tween(800), RepeatMode.Reverse)
    )
    var zoomLevel by remember { mutableStateOf(1f) }

    DashboardCard(modifier, "Track Map") {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // fullTrackPoints only decides whether the map is drawn; TrackMap itself is given
            // lapDataList.
            if (fullTrackPoints.isNotEmpty()) {
                TrackMap(
                    currentPosition = currentPosition,
                    currentFrameIndex = currentFrameIndex,
                    lapData = lapDataList,
                    corners = corners,
                    currentZoom = zoomLevel,
                    currentMarkerRadius = pulseRadius
                )
            } else {
                Text(
                    text = "No Track Data",
                    color = Neon.Bg,
                    fontFamily = Share_Tech_Mono,
                    fontSize = 12.sp
                )
            }
        }
    }
}

private fun formatMsToTimer(ms: Int): String {
    // Zero and negative times both show a zeroed clock.
    if (ms <= 0) return "00:00.0"
    // Minutes are padded to at least two digits, so 100 minutes or more prints three digits.
    val minutes = (ms / 60000)
    val seconds = (ms % 60000) / 1000
    // Tenths are truncated, not rounded: 83456 ms formats as "01:23.4".
    val tenths = (ms % 1000) / 100
    return "${minutes.toString().padStart(2, '0')}:${seconds.toString().padStart(2, '0')}.${tenths}"
}
