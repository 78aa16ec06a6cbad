/*
 * Draws one ranked row of the cloud lap search results: a rank badge, a details column and a row
 * of action buttons. The class is itself a composable function of ColumnScope, so an instance can
 * be passed wherever such a content lambda is expected, with every input fixed at construction.
 * Shared MutableState holders are read during composition to decide ownership and the time gap to
 * the leader. Each click is handed to a helper such as openVideoUrl, openSharing or downloadLap,
 * together with the state holders the card was built with.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garnonex.pitcrewhub.telemetry.api.TelemetryLapDto
import com.garnonex.pitcrewhub.telemetry.api.UserSearchDto
import com.garnonex.pitcrewhub.telemetry.model.TireCompound

import kotlinx.coroutines.CoroutineScope

/**
 * Implementing the composable function type lets callers build the card once with its data and
 * state holders and then invoke it as ordinary slot content. Values such as isFirst, isTt,
 * tireCompound, fuelDisplay and resolvedPatch come from the caller, and the card shows them as
 * given.
 */
internal class CloudSearchLapCardContent(
    private val badgeBg: Color,
    private val badgeText: Color,
    private val index: Int,
    private val displayLap: DisplayableCloudLap,
    private val lap: TelemetryLapDto,
    private val uriHandler: UriHandler,
    private val isTt: Boolean,
    private val tireCompound: TireCompound,
    private val fuelDisplay: String?,
    private val resolvedPatch: String,
    private val loggedInDiscordIdState: MutableState<String?>,
    private val isFirst: Boolean,
    private val searchResultsState: MutableState<List<DisplayableCloudLap>>,
    private val coroutineScope: CoroutineScope,
    private val lapToEditVideoState: MutableState<DisplayableCloudLap?>,
    private val lapToManageState: MutableState<DisplayableCloudLap?>,
    private val isLoadingSharesState: MutableState<Boolean>,
    private val friendsState: MutableState<List<UserSearchDto>>,
    private val currentSharesState: MutableState<Set<String>>,
    private val lapToDeleteState: MutableState<DisplayableCloudLap?>,
    private val downloadErrorState: MutableState<String?>,
    private val downloadSuccessMsgState: MutableState<String?>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        // SpaceBetween pushes the action buttons to the right edge, while the weighted details
        // column in the middle takes up the width that is left.
        Row(
            modifier = Modifier.fillMaxWidth().padding(14.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier =
                    Modifier
                        .size(38.dp)
                        .background(badgeBg, RoundedCornerShape(8.dp))
                        .border(1.dp, badgeText.copy(alpha = 0.5f), RoundedCornerShape(8.dp)),
                contentAlignment = Alignment.Center,
            ) {
                // The index is zero-based, so the first result (index 0) shows as "#1" and index 4
                // shows as "#5".
                Text(
                    "#${index + 1}",
                    color = badgeText,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.ExtraBold,
                )
            }
            Spacer(Modifier.width(12.dp))
            // weight(1f) lets long car names and chip rows fill only the space between the badge
            // and the buttons, without pushing the buttons off the row.
            Column(modifier = Modifier.weight(1f)) {
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    itemVerticalAlignment = Alignment.CenterVertically,
                ) {
                    // lapTagChips is called inside a FlowRow so that its chips wrap onto further
                    // lines, spaced 8dp apart and 4dp between lines.
                    lapTagChips(
                        displayLap = displayLap,
                        isTt = isTt,
                        tireCompound = tireCompound,
                        lap = lap,
                        fuelDisplay = fuelDisplay,
                        resolvedPatch = resolvedPatch,
                    )
                }
                Text(displayLap.carName, color = Color(0xFFCBD5E1), fontSize = 13.sp)
                Spacer(Modifier.height(4.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // If the uploader has no global name, the raw Discord id is shown in its
                    // place.
                    Text(
                        "Driver: ${lap.uploaderGlobalName ?: lap.uploaderDiscordId}",
                        color = Color(0xFF94A3B8),
                        fontSize = 12.sp,
                    )
                    // The "YOUR UPLOAD" tag uses the same ownership test as the edit, share and
                    // delete buttons further down, so the tag and those buttons always appear
                    // together.
                    if (lap.uploaderDiscordId == loggedInDiscordIdState.value) {
                        Box(
                            modifier =
                                Modifier
                                    .background(Color(0x3310B981), RoundedCornerShape(4.dp))
                                    .border(1.dp, Color(0x6610B981), RoundedCornerShape(4.dp))
                                    .padding(horizontal = 6.dp, vertical = 1.dp),
                        ) {
                            Text(
                                "YOUR UPLOAD",
                                color = Color(0xFF10B981),
                                fontSize = 9.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    }
                }
                Spacer(Modifier.height(6.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // lapTimeMs is narrowed to Int before formatting. The lap marked isFirst is
                    // drawn in gold and every other lap in blue.
                    Text(
                        formatLapTime(lap.lapTimeMs.toInt()),
                        color = if (isFirst) Color(0xFFEAB308) else Color(0xFF38BDF8),
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    // The gap is measured against the head of the current result list. For
                    // example, 92345 ms minus a leader at 91800 ms gives 545, which goes to
                    // formatDeltaMs. The isNotEmpty check keeps index 0 from being read on an
                    // empty list.
                    if (!isFirst && searchResultsState.value.isNotEmpty()) {
                        val deltaMs = lap.lapTimeMs - searchResultsState.value[0].lap.lapTimeMs
                        Text(
                            formatDeltaMs(deltaMs),
                            color = Color(0xFFF59E0B),
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                    Text("• v$resolvedPatch", color = Color(0xFF94A3B8), fontSize = 12.sp)
                    if (fuelDisplay != null) {
                        Text("• $fuelDisplay", color = Color(0xFFF59E0B), fontSize = 12.sp)
                    }
                    // take(10) keeps the first ten characters, which is the date part of an
                    // ISO-8601 timestamp. A shorter string is shown whole.
                    val uploadDate = lap.createdAt.take(10)
                    Text("• $uploadDate", color = Color(0xFF64748B), fontSize = 12.sp)
                }
                // Null, empty and whitespace-only comments are all skipped, so the comment box
                // never shows up empty.
                if (!lap.comment.isNullOrBlank()) {
                    Spacer(Modifier.height(6.dp))
                    Box(
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .background(Color(0xFF0F172A), RoundedCornerShape(6.dp))
                                .border(1.dp, Color(0xFF334155), RoundedCornerShape(6.dp))
                                .padding(horizontal = 8.dp, vertical = 5.dp),
                    ) {
                        Text(
                            "💬 ${lap.comment}",
                            color = Color(0xFFCBD5E1),
                            fontSize = 11.sp,
                            lineHeight = 15.sp,
                        )
                    }
                }
                if (!lap.videoUrl.isNullOrBlank()) {
                    Spacer(Modifier.height(6.dp))
                    // The non-null assertion holds because of the isNullOrBlank check above.
                    // Trimming removes stray spaces before the scheme check.
                    val rawUrl = lap.videoUrl!!.trim()
                    // Links stored without a scheme are opened over https.
                    val normalizedUrl =
                        if (!rawUrl.startsWith("http://", true) && !rawUrl.startsWith("https://", true)) {
                            "https://$rawUrl"
                        } else {
                            rawUrl
                        }
                    // The site checks are case-insensitive substring matches on the raw URL.
                    // Because of the order in the when blocks, a URL matching both YouTube and
                    // Gran Turismo gets the YouTube label and colour. For example, "YOUTU.BE/x" is
                    // shown as a red YouTube badge.
                    val isYouTube = rawUrl.contains("youtube.com", true) || rawUrl.contains("youtu.be", true)
                    val isGt7 = rawUrl.contains("gran-turismo.com", true)
                    val badgeColor =
                        when {
                            isYouTube -> Color(0xFFEF4444)
                            isGt7 -> Color(0xFF38BDF8)
                            else -> Color(0xFF10B981)
                        }
                    val badgeLabel =
                        when {
                            isYouTube -> "▶ YouTube Video"
                            isGt7 -> "▶ Gran Turismo Replay"
                            else -> "▶ Watch Replay / Video"
                        }
                    val badgeShape = RoundedCornerShape(6.dp)

                    // Remembering the lambda, keyed on the handler and the normalised URL, keeps
                    // the same click reference across recompositions until either key changes.
                    val onVideoClick = remember(uriHandler, normalizedUrl) {
                        {
                            openVideoUrl(uriHandler, normalizedUrl)
                        }
                    }
                    Surface(
                        modifier = Modifier.clickable(onClick = onVideoClick).pointerHoverIcon(PointerIcon.Hand),
                        shape = badgeShape,
                        color = badgeColor.copy(alpha = 0.16f),
                        border = BorderStroke(1.dp, badgeColor.copy(alpha = 0.65f)),
                    ) {
                        Text(
                            text = badgeLabel,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.padding(horizontal = 9.dp, vertical = 3.dp),
                        )
                    }
                }
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Edit, share and delete are offered only when the uploader id equals the
                // logged-in id held in shared state.
                if (lap.uploaderDiscordId == loggedInDiscordIdState.value) {
                    // displayLap is the only key. Other values used inside the lambda are the ones
                    // seen when it was first remembered for that lap.
                    val onEditClick = remember(displayLap) {
                        {
                            openEditVideo(displayLap, lapToEditVideoState)
                        }
                    }
                    IconButton(onClick = onEditClick, modifier = Modifier.pointerHoverIcon(PointerIcon.Hand)) {
                        Icon(
                            imageVector = Icons.Default.Edit,
                            contentDescription = "Edit video link",
                            tint = if (!lap.videoUrl.isNullOrBlank()) Color(0xFF06B6D1) else Color(0xFF68707B),
                            modifier = Modifier.size(18.dp),
                        )
                    }
                    // If displayLap, the coroutine scope or the lap changes, a new sharing lambda
                    // is built, and it picks up the holders current at that time.
                    val onShareClick = remember(displayLap, coroutineScope, lap) {
                        {
                            // lapToManageState is passed as the sharing target, along with the
                            // holders for the loading flag, the friends list and the current
                            // shares.
                            openSharing(
                                displayLap = displayLap,
                                coroutineScope = coroutineScope,
                                lapToShareState = lapToManageState,
                                lap = lap,
                                isLoadingSharesState = isLoadingSharesState,
                                friendsState = friendsState,
                                currentSharesState = currentSharesState,
                            )
                        }
                    }
                    IconButton(onClick = onShareClick, modifier = Modifier.pointerHoverIcon(PointerIcon.Hand)) {
                        Icon(Icons.Default.Share, "Share", tint = Color(0xFF06B6D1), modifier = Modifier.size(18.dp))
                    }
                    // Deletion only goes through confirmDelete with lapToDeleteState, keyed on
                    // displayLap like the edit action.
                    val onDeleteClick = remember(displayLap) {
                        {
                            confirmDelete(displayLap, lapToDeleteState)
                        }
                    }
                    IconButton(onClick = onDeleteClick, modifier = Modifier.pointerHoverIcon(PointerIcon.Hand)) {
                        Icon(Icons.Default.Delete, "Delete", tint = Color(0xFFF87171), modifier = Modifier.size(18.dp))
                    }
                }
                // The download button sits outside the ownership check, so every viewer sees it,
                // including on laps they did not upload.
                val buttonColors = ButtonDefaults.buttonColors(containerColor = Color(0xFF10B981))
                val buttonShape = RoundedCornerShape(8.dp)
                // downloadLap is given the error and success message holders plus the result list.
                // The lambda is rebuilt when the scope or the lap changes.
                val onDownloadClick = remember(coroutineScope, lap) {
                    {
                        downloadLap(coroutineScope, lap, downloadErrorState, downloadSuccessMsgState, searchResultsState)
                    }
                }
                Button(
                    onClick = onDownloadClick,
                    colors = buttonColors,
                    shape = buttonShape,
                    modifier = Modifier.pointerHoverIcon(PointerIcon.Hand),
                ) {
                    // The icon has no content description because the "Download" text beside it
                    // already labels the button.
                    Icon(Icons.Default.Download, null, modifier = Modifier.size(14.dp))
                    Spacer(Modifier.width(4.dp))
                    Text("Download", fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
