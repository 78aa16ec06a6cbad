package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garnonex.pitcrewhub.MeasurementSystem
import com.garnonex.pitcrewhub.data.SavedLapEntity
import com.garnonex.pitcrewhub.telemetry.api.TelemetryLapDto
import com.garnonex.pitcrewhub.ui.TooltipIconButton

/**
 * Holds no state of its own. Every mutable value is owned by the caller, so several cards can
 * point at the same selection and download state.
 */
internal class SavedLapCardContent(
    private val sharedLap: TelemetryLapDto,
    private val uriHandler: UriHandler,
    private val isLocallySaved: Boolean,
    private val measurementSystem: State<MeasurementSystem>,
    private val handleDownloadCloudLap: (TelemetryLapDto) -> Unit,
    private val onReplayLap: (SavedLapEntity) -> Unit,
    private val localMatch: SavedLapEntity?,
    private val handleCompareSelect: (SavedLapEntity) -> Unit,
    private val sharedLapToEditVideo: MutableState<TelemetryLapDto?>,
    private val sharedLapToManageShares: MutableState<TelemetryLapDto?>,
    private val isDownloadingCloudLap: MutableState<String?>,
    private val sharedLapToDelete: MutableState<TelemetryLapDto?>,
) {
    val content: @Composable ColumnScope.() -> Unit = {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(14.dp)
                ,
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives this column the width left after the action row, so the buttons
            // stay at their own size on the right.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {

                // Lap stats chips in a flow row
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    itemVerticalAlignment = Alignment.CenterVertically
                ) {
                    // Reading measurementSystem.value inside the composable subscribes to it, so
                    // changing units recomposes the chips.
                    LapStatsChips(sharedLap, isLocallySaved, measurementSystem.value)
                }

                Spacer(modifier = Modifier.height(2.dp))

                // Falls back to "Car" when the lap has no car name.
                Text(
                    text = sharedLap.carName ?: "Car",
                    color = Color(0xFFCBD5E1),
                    fontSize = 13.sp
                )

                Spacer(modifier = Modifier.height(4.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = formatLapTime(sharedLap.lapTimeMs.toInt()),
                        color = Color(0xFF38BDF8),
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // The patch label is dropped when the version is null, empty or only spaces.
                    if (!sharedLap.patchVersion.isNullOrBlank()) {
                        Text(
                            text = "• Patch ${sharedLap.patchVersion}",
                            color = Color(0xFFA78BFA),
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Medium
                        )
                    }
                    // For an ISO-8601 timestamp, the first 10 characters are the yyyy-MM-dd date.
                    // A shorter string is shown whole.
                    Text(
                        text = "• Uploaded ${sharedLap.createdAt.take(10)}",
                        color = Color(0xFF64748B),
                        fontSize = 12.sp
                    )
                }

                // Display driver comment if it exists
                if (!sharedLap.comment.isNullOrBlank()) {
                    Spacer(modifier = Modifier.height(6.dp))
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(Color(0xFF0F172A), RoundedCornerShape(6.dp))
                            .border(1.dp, Color(0xFF334155), RoundedCornerShape(6.dp))
                            .padding(horizontal = 8.dp, vertical = 5.dp)
                    ) {
                        Text(
                            text = "💬 ${sharedLap.comment}",
                            color = Color(0xFFCBD5E1),
                            fontSize = 11.sp,
                            lineHeight = 15.sp
                        )
                    }
                }

                if (!sharedLap.videoUrl.isNullOrBlank()) {
                    Spacer(modifier = Modifier.height(6.dp))
                    val rawUrl = sharedLap.videoUrl.orEmpty().trim()
                    val normalizedUrl = if (rawUrl.startsWith("http://", ignoreCase = true) || rawUrl.startsWith("https://", ignoreCase = true)) {
                        rawUrl
                    } else {
                        "https://$rawUrl"
                    }
                    // Detection reads rawUrl by substring, so a host named anywhere in the string
                    // counts. YouTube is tested before GT7 in both when blocks below, so a URL
                    // naming both gets the YouTube badge.
                    val isYouTube = rawUrl.contains("youtube.com", ignoreCase = true) || rawUrl.contains("youtu.be", ignoreCase = true)
                    val isGt7 = rawUrl.contains("gran-turismo.com", ignoreCase = true)
                    val badgeColor = when {
                        isYouTube -> Color(0xFFEF4444)
                        isGt7 -> Color(0xFF38BDF8)
                        else -> Color(0xFF10B981)
                    }
                    val badgeLabel = when {
                        isYouTube -> "▶ YouTube Video"
                        isGt7 -> "▶ Gran Turismo Replay"
                        else -> "▶ Watch Replay / Video"
                    }
                    // The fill and border reuse the badge colour, at 16% and 65% alpha, so each
                    // link type keeps one hue.
                    Surface(
                        modifier = Modifier.clickable(onClick = { uriHandler.openUri(normalizedUrl) }).pointerHoverIcon(PointerIcon.Hand),
                        shape = RoundedCornerShape(6.dp),
                        color = badgeColor.copy(alpha = 0.16f),
                        border = BorderStroke(1.dp, badgeColor.copy(alpha = 0.65f))
                    ) {
                        VideoBadgeContent(label = badgeLabel)
                    }
                }
            }
            // Actions
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Paste YouTube video button
                val editUrlTitle = if (!sharedLap.videoUrl.isNullOrBlank()) "Edit YouTube / GT7 Replay URL" else "Add YouTube / GT7 Replay URL"
                // These buttons only store this lap in caller-owned state. Whatever observes that
                // state opens the editor or performs the delete; the card itself changes nothing.
                TooltipIconButton(
                    title = editUrlTitle,
                    onClick = { sharedLapToEditVideo.value = sharedLap },
                    modifier = Modifier.pointerHoverIcon(PointerIcon.Hand)) {
                    ShareIconContent(sharedLap)
                }

                // Manage share recipients button
                TooltipIconButton(
                    title = "Manage Friends Access",
                    onClick = { sharedLapToManageShares.value = sharedLap },
                    modifier = Modifier.pointerHoverIcon(PointerIcon.Hand)) {
                }

                if (!isLocallySaved) {
                    // isDownloadingCloudLap holds the id of the single lap being downloaded. Only
                    // the matching card swaps its button for the spinner, so that lap's download
                    // cannot be started twice from this card.
                    if (isDownloadingCloudLap.value == sharedLap.id) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(24.dp).padding(4.dp),
                            color = Color(0xFF38BDF8),
                            strokeWidth = 2.dp
                        )
                    } else {
                        TooltipIconButton(
                            title = "Download to Local Library",
                            onClick = { handleDownloadCloudLap(sharedLap) },
                            modifier = Modifier.pointerHoverIcon(PointerIcon.Hand)) {
                        }
                    }
                } else {
                    // isLocallySaved and localMatch are separate inputs. If localMatch is null,
                    // this button and Compare do nothing when tapped.
                    TooltipIconButton(
                        title = "Replay Telemetry",
                        onClick = { localMatch?.let { onReplayLap(it) } },
                        modifier = Modifier.pointerHoverIcon(PointerIcon.Hand)) {
                    }
                    TooltipIconButton(
                        title = "Compare Lap",
                        onClick = { localMatch?.let { handleCompareSelect(it) } },
                        modifier = Modifier.pointerHoverIcon(PointerIcon.Hand)) {
                    }
                }
                TooltipIconButton(title = "Delete from Cloud Quota",
                    onClick = { sharedLapToDelete.value = sharedLap },
                    modifier = Modifier.pointerHoverIcon(PointerIcon.Hand)) {
                }
            }
        }
    }
}
