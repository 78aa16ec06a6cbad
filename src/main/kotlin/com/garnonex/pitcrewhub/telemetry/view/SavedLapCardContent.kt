/*
 * Draws the bodies of two kinds of lap cards with Compose: one for a lap stored in the cloud
 * (TelemetryLapDto) and one for a ranked lap from the local library (SavedLapEntity). Neither
 * class does any work itself. Each button either calls a lambda passed in by the caller or writes
 * the chosen lap into a MutableState holder, so the caller owns dialogs, downloads, replay and
 * comparison. SavedLapCardContent hands out a ColumnScope lambda, while LapCardContent is called
 * as a function through its invoke operator. Both read the measurementSystem State while
 * composing, so a change of units recomposes the fuel text. The private composables at the end
 * draw the chips, the video badge and the link icon for the cloud card.
 */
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
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.garnonex.pitcrewhub.data.SavedStintEntity
import androidx.compose.material.icons.filled.AddLink
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.People
import com.garnonex.pitcrewhub.SettingsManager
import com.garnonex.pitcrewhub.data.displayPatchVersion
import com.garnonex.pitcrewhub.data.isEligibleForReference
import com.garnonex.pitcrewhub.telemetry.model.TireCompound

/**
 * Card body for a lap held in the cloud. isLocallySaved chooses between a download button and the
 * replay and compare buttons. localMatch is the library entity those two buttons pass on; when it
 * is null they do nothing. The edit-video, manage-shares and delete buttons only store sharedLap
 * in their MutableState holders, and what happens next depends on whoever reads those holders.
 * isDownloadingCloudLap holds the id of the lap now downloading, and only the card whose
 * sharedLap.id matches it swaps its button for a spinner.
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
    /**
     * Splits the card into a details column on the left and a row of action buttons on the right.
     * SpaceBetween pushes the two groups to opposite edges of the 14dp-padded row.
     */
    val content: @Composable ColumnScope.() -> Unit = {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(14.dp)
                ,
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the details column all the width the action row does not need, so
            // long text wraps inside the column and the buttons stay at their natural size.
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
                    // Reading measurementSystem.value here subscribes this composition to the
                    // State, so the fuel chip is redrawn in new units when the setting changes.
                    LapStatsChips(sharedLap, isLocallySaved, measurementSystem.value)
                }

                Spacer(modifier = Modifier.height(2.dp))

                // A null carName falls back to the literal "Car", so this line always has text.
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
                    // The lap time goes through the same formatLapTime as the local card, after
                    // toInt() turns lapTimeMs into the Int the formatter is given here.
                    Text(
                        text = formatLapTime(sharedLap.lapTimeMs.toInt()),
                        color = Color(0xFF38BDF8),
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // The patch label appears only when patchVersion is non-null and not blank.
                    // The local card instead always shows a patch through displayPatchVersion.
                    if (!sharedLap.patchVersion.isNullOrBlank()) {
                        Text(
                            text = "• Patch ${sharedLap.patchVersion}",
                            color = Color(0xFFA78BFA),
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Medium
                        )
                    }
                    // take(10) keeps the first ten characters of createdAt, which is the date part
                    // of an ISO-style timestamp (YYYY-MM-DD). A shorter string is shown whole.
                    Text(
                        text = "• Uploaded ${sharedLap.createdAt.take(10)}",
                        color = Color(0xFF64748B),
                        fontSize = 12.sp
                    )
                }

                // Display driver comment if it exists
                if (!sharedLap.comment.isNullOrBlank()) {
                    // The gap is added only together with the comment box, so a lap without a
                    // comment leaves no empty space under the time row.
                    Spacer(modifier = Modifier.height(6.dp))
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(Color(0xFF0F172A), RoundedCornerShape(6.dp))
                            .border(1.dp, Color(0xFF334155), RoundedCornerShape(6.dp))
                            .padding(horizontal = 8.dp, vertical = 5.dp)
                    ) {
                        // The comment is not given a line limit, so a long comment makes the card
                        // taller. The local card stops at two lines.
                        Text(
                            text = "💬 ${sharedLap.comment}",
                            color = Color(0xFFCBD5E1),
                            fontSize = 11.sp,
                            lineHeight = 15.sp
                        )
                    }
                }

                // The video badge is drawn only when videoUrl has visible text. The same test also
                // picks the icon in ShareIconContent and the tooltip of the edit button.
                if (!sharedLap.videoUrl.isNullOrBlank()) {
                    Spacer(modifier = Modifier.height(6.dp))
                    // videoUrl is read again here, so orEmpty() keeps the result non-null. trim()
                    // removes surrounding spaces so the prefix checks below see the scheme.
                    val rawUrl = sharedLap.videoUrl.orEmpty().trim()
                    val normalizedUrl = if (rawUrl.startsWith("http://", ignoreCase = true) || rawUrl.startsWith("https://", ignoreCase = true)) {
                        rawUrl
                    } else {
                        "https://$rawUrl"
                    }
                    // The host tests are substring checks on the whole raw string, not on a parsed
                    // host, so a match anywhere in the text (path or query included) counts.
                    val isYouTube = rawUrl.contains("youtube.com", ignoreCase = true) || rawUrl.contains("youtu.be", ignoreCase = true)
                    val isGt7 = rawUrl.contains("gran-turismo.com", ignoreCase = true)
                    // The order of the when branches decides ties. If a URL matches both host
                    // tests, the video-site branch wins, and a URL that matches neither gets the
                    // generic colour and label.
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
                    // Clicking the badge passes the normalized URL, not the raw one, to the
                    // platform UriHandler. The fill and border reuse the badge colour at 16% and
                    // 65% alpha.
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
                // The tooltip and icon switch between "Add" and "Edit" wording depending on
                // whether a video URL exists. Either way, a click only stores this lap in
                // sharedLapToEditVideo.
                TooltipIconButton(
                    tooltip = editUrlTitle,
                    onClick = { sharedLapToEditVideo.value = sharedLap },
                    modifier = Modifier.pointerHoverIcon(PointerIcon.Hand)) {
                    // The link icon comes from ShareIconContent, which uses the same blank check
                    // on videoUrl as the tooltip above.
                    ShareIconContent(sharedLap)
                }

                // Manage share recipients button
                TooltipIconButton(
                    tooltip = "Manage Friends Access",
                    onClick = { sharedLapToManageShares.value = sharedLap },
                    modifier = Modifier.pointerHoverIcon(PointerIcon.Hand)) {
                    // A click stores this lap in sharedLapToManageShares. The button has no other
                    // effect and no condition.
                    Icon(Icons.Default.People, contentDescription = null, tint = Color.White)
                }

                // A lap missing from the local library can only be downloaded. Replay and compare
                // need a library entity and are offered only when the lap is saved locally.
                if (!isLocallySaved) {
                    // isDownloadingCloudLap holds one lap id at a time. The spinner replaces the
                    // download button only on the card whose id matches, so that card cannot start
                    // the same download again while the id is set, and other cards keep their
                    // buttons.
                    if (isDownloadingCloudLap.value == sharedLap.id) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(24.dp).padding(4.dp),
                            color = Color(0xFF38BDF8),
                            strokeWidth = 2.dp
                        )
                    } else {
                        // The download handler is called directly with the cloud DTO. Showing the
                        // spinner relies on the handler or its caller setting
                        // isDownloadingCloudLap.
                        TooltipIconButton(
                            tooltip = "Download to Local Library",
                            onClick = { handleDownloadCloudLap(sharedLap) },
                            modifier = Modifier.pointerHoverIcon(PointerIcon.Hand)) {
                            Icon(Icons.Default.Download, contentDescription = null, tint = Color(0xFFF59E0B))
                        }
                    }
                } else {
                    // localMatch can be null even when isLocallySaved is true. The let then skips
                    // the call, and the button does nothing.
                    TooltipIconButton(
                        tooltip = "Replay Telemetry",
                        onClick = { localMatch?.let { onReplayLap(it) } },
                        modifier = Modifier.pointerHoverIcon(PointerIcon.Hand)) {
                        Icon(Icons.Default.PlayArrow, contentDescription = null, tint = Color.White)
                    }
                    // Same null rule as replay: the compare handler receives the local entity,
                    // never the cloud DTO.
                    TooltipIconButton(
                        tooltip = "Compare Lap",
                        onClick = { localMatch?.let { handleCompareSelect(it) } },
                        modifier = Modifier.pointerHoverIcon(PointerIcon.Hand)) {
                        Icon(Icons.Default.Search, contentDescription = null, tint = Color.White)
                    }
                }
                // Delete is offered whether or not the lap is saved locally. It only stores the
                // lap in sharedLapToDelete.
                TooltipIconButton(tooltip = "Delete from Cloud Quota",
                    onClick = { sharedLapToDelete.value = sharedLap },
                    modifier = Modifier.pointerHoverIcon(PointerIcon.Hand)) {
                    Icon(Icons.Default.Delete, contentDescription = null, tint = Color(0xFFEF4444))
                }
            }
        }
    }
}

/**
 * Content of a saved lap card: rank, lap details, badges and the row of lap actions.
 */
internal class LapCardContent(
    private val rank: Int,
    private val isGold: Boolean,
    private val isSilver: Boolean,
    private val isBronze: Boolean,
    private val lap: SavedLapEntity,
    private val selectedTrackForLeaderboard: MutableState<String?>,
    private val lapFuelMap: SnapshotStateMap<Long, Pair<Float, Float>>,
    private val measurementSystem: State<MeasurementSystem>,
    private val persistentStintsMap: Map<String, SavedStintEntity>,
    private val handleToggleReferenceLap: (SavedLapEntity) -> Unit,
    private val isLapShareable: (SavedLapEntity) -> Boolean,
    private val handleShareLap: (SavedLapEntity) -> Unit,
    private val handleReplayOrCreateSelection: (SavedLapEntity) -> Unit,
    private val handleCompareSelect: (SavedLapEntity) -> Unit,
    private val refLapMapping: State<Map<String, Long>>,
    private val handleLinkVideo: (SavedLapEntity) -> Unit
) {
    /**
     * Called like a function on an instance. It draws the rank and the lap details on the left and
     * the lap time with the action buttons on the right. It reads refLapMapping, lapFuelMap,
     * measurementSystem and selectedTrackForLeaderboard while composing, so a change in any of
     * them redraws this card.
     */
    @Composable
    operator fun invoke(contents: ColumnScope) {
        // The outer row has 16dp padding and SpaceBetween, so the weighted details row takes the
        // free width and the action row stays at the right edge.
        androidx.compose.foundation.layout.Row(
            modifier = androidx.compose.ui.Modifier.fillMaxWidth().padding(16.dp),
            horizontalArrangement = androidx.compose.foundation.layout.Arrangement.SpaceBetween,
            verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
        ) {
            // Container for content
            androidx.compose.foundation.layout.Row(
                modifier = androidx.compose.ui.Modifier.weight(1f),
                horizontalArrangement = androidx.compose.foundation.layout.Arrangement.Start,
                verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
            ) {
                // Rank Display
                androidx.compose.material3.Text(
                    text = "#${rank}",
                    modifier = androidx.compose.ui.Modifier.width(40.dp),
                    color = if (isGold) androidx.compose.ui.graphics.Color(0xFFFEF08A) else if (isSilver) androidx.compose.ui.graphics.Color(0xFFE2E8F0) else if (isBronze) androidx.compose.ui.graphics.Color(0xFFFED7AA) else androidx.compose.ui.graphics.Color.White,
                    fontSize = 18.sp,
                    fontWeight = androidx.compose.ui.text.font.FontWeight.Bold
                )

                // Inner Column
                androidx.compose.foundation.layout.Column(
                    modifier = androidx.compose.ui.Modifier,
                    verticalArrangement = androidx.compose.foundation.layout.Arrangement.Top,
                    horizontalAlignment = androidx.compose.ui.Alignment.Start
                ) {
                    // Name Row
                    androidx.compose.foundation.layout.Row(
                        modifier = androidx.compose.ui.Modifier,
                        horizontalArrangement = androidx.compose.foundation.layout.Arrangement.Start,
                        verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
                    ) {
                        // When no leaderboard track is selected, the track is part of the name,
                        // e.g. "Car • Track". When a track is selected, every row shares that
                        // track, so only the car is shown.
                        var nameString = if (selectedTrackForLeaderboard.value == null) {
                            "${lap.carName} • ${lap.trackName}"
                        } else {
                            lap.carName
                        }
                        // The uploader is appended after either form, e.g. "Car • Driver: Name".
                        // Nothing is appended when uploaderName is null.
                        if (lap.uploaderName != null) {
                            nameString = "$nameString • Driver: ${lap.uploaderName}"
                        }

                        androidx.compose.material3.Text(
                            text = nameString,
                            color = androidx.compose.ui.graphics.Color.White,
                            fontSize = 15.sp,
                            fontWeight = androidx.compose.ui.text.font.FontWeight.Bold
                        )

                        // The flags are tested in the order gold, silver, bronze, so the first
                        // true one decides the badge even if several are set. Null means no badge
                        // and no extra spacer.
                        val achievementInfo = if (isGold) Pair("🏆 GOLD LAP", androidx.compose.ui.graphics.Color(0xFFFEF08A)) else if (isSilver) Pair("🥈 SILVER LAP", androidx.compose.ui.graphics.Color(0xFFE2E8F0)) else if (isBronze) Pair("🥉 BRONZE LAP", androidx.compose.ui.graphics.Color(0xFFFED7AA)) else null

                        // The 8dp spacer is emitted only together with the badge, so an unranked
                        // lap has no trailing gap after its name.
                        if (achievementInfo != null) {
                            androidx.compose.foundation.layout.Spacer(androidx.compose.ui.Modifier.width(8.dp))
                            androidx.compose.foundation.layout.Box(
                                modifier = androidx.compose.ui.Modifier.background(achievementInfo.second.copy(alpha = 0.15f), androidx.compose.foundation.shape.RoundedCornerShape(4.dp)).padding(horizontal = 6.dp, vertical = 2.dp),
                                contentAlignment = androidx.compose.ui.Alignment.TopStart
                            ) {
                                androidx.compose.material3.Text(
                                    text = achievementInfo.first,
                                    color = achievementInfo.second,
                                    fontSize = 11.sp,
                                    fontWeight = androidx.compose.ui.text.font.FontWeight.ExtraBold
                                )
                            }
                        }
                    }

                    androidx.compose.foundation.layout.Spacer(androidx.compose.ui.Modifier.height(2.dp))

                    // Stats Row
                    androidx.compose.foundation.layout.Row(
                        modifier = androidx.compose.ui.Modifier,
                        horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp),
                        verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
                    ) {
                        // Date Text
                        androidx.compose.material3.Text(
                            text = com.garnonex.pitcrewhub.getFormattedDateTimeString(lap.date),
                            color = androidx.compose.ui.graphics.Color.White.copy(alpha = 0.7f),
                            fontSize = 12.sp
                        )

                        // Patch Version
                        var patchVersion = lap.displayPatchVersion
                        // The patch label is always drawn, unlike on the cloud card. Whatever
                        // displayPatchVersion returns is shown after "Patch".
                        androidx.compose.material3.Text(
                            text = "•  Patch $patchVersion",
                            color = androidx.compose.ui.graphics.Color(0xFFA78BFA),
                            fontSize = 12.sp,
                            fontWeight = androidx.compose.ui.text.font.FontWeight.Medium
                        )

                        // Fuel Logic
                        val fuelInfo = lapFuelMap[lap.id]
                        // lapFuelMap is keyed by lap id and holds (current fuel, capacity). A
                        // missing entry or (0, 0) counts as no data and draws nothing.
                        if (fuelInfo != null && (fuelInfo.first > 0f || fuelInfo.second > 0f)) {
                            var fuelLevel = fuelInfo.first
                            var maxFuel = fuelInfo.second
                            // The percentage is truncated, not rounded: 30 of 50 gives 60, and
                            // 49.6 of 50 gives 99.2 and shows 99. A capacity of 0 gives 0, but the
                            // next check overrides that case.
                            var fuelPercent = (if (maxFuel > 0f) fuelLevel / maxFuel * 100 else 0.0f).toInt()
                            // Unknown capacity or a practically full tank is shown as 100%
                            val isEffectivelyInfinite = maxFuel <= 0f || fuelLevel / maxFuel >= 0.995f

                            // With the 0.995 threshold, 49.8 of 50 (0.996) reads as "Fuel: 100%"
                            // in the other colour, while 49.7 of 50 (0.994) shows the formatted
                            // amount with 99%.
                            var fuelText = if (isEffectivelyInfinite) {
                                "•  Fuel: 100%"
                            } else {
                                "•  Fuel: ${com.garnonex.pitcrewhub.SettingsManager.formatFuel(fuelLevel, measurementSystem.value)} ($fuelPercent%)"
                            }

                            androidx.compose.material3.Text(
                                text = fuelText,
                                color = if (isEffectivelyInfinite) androidx.compose.ui.graphics.Color(0xFF38BDF8) else androidx.compose.ui.graphics.Color(0xFF10B981),
                                fontSize = 12.sp,
                                fontWeight = androidx.compose.ui.text.font.FontWeight.Medium
                            )
                        }

                        // Tire Compound Logic
                        var tireType = lap.tireType ?: lap.stintUuid?.let { persistentStintsMap[it]?.tireType }
                        // The lap's own tyre code comes first. If it is null, the code is taken
                        // from the stint found by stintUuid in persistentStintsMap. A missing
                        // stint or an unknown code leaves compound null, and then no badge is
                        // drawn.
                        var compound = com.garnonex.pitcrewhub.telemetry.model.TireCompound.Companion.fromCode(tireType)

                        // The badge colours and text come from the TireCompound entry, so both
                        // cards draw a given compound the same way.
                        if (compound != null) {
                            androidx.compose.foundation.layout.Box(
                                modifier = androidx.compose.ui.Modifier.background(compound.badgeBgColor, androidx.compose.foundation.shape.RoundedCornerShape(4.dp)).padding(horizontal = 5.dp, vertical = 1.dp),
                                contentAlignment = androidx.compose.ui.Alignment.TopStart
                            ) {
                                androidx.compose.material3.Text(
                                    text = compound.code,
                                    color = compound.badgeTextColor,
                                    fontSize = 10.sp,
                                    fontWeight = androidx.compose.ui.text.font.FontWeight.ExtraBold
                                )
                            }
                        }
                    }

                    // Share Comment
                    if (!lap.shareComment.isNullOrBlank()) {
                        androidx.compose.foundation.layout.Spacer(androidx.compose.ui.Modifier.height(4.dp))
                        // maxLines = 2 keeps long share comments from growing the row. The cloud
                        // card shows its comment in full.
                        androidx.compose.material3.Text(
                            text = "💬 ${lap.shareComment}",
                            color = androidx.compose.ui.graphics.Color(0xFFCBD5E1),
                            fontSize = 11.sp,
                            maxLines = 2
                        )
                    }
                }
            }

            // Action Row
            androidx.compose.foundation.layout.Row(
                modifier = androidx.compose.ui.Modifier,
                horizontalArrangement = androidx.compose.foundation.layout.Arrangement.Start,
                verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
            ) {
                // Reference Lap Logic
                var currentRefLapId = refLapMapping.value["${lap.trackName}_${lap.carId}"]
                // Reference laps are stored per "trackName_carId" key (track "Spa" with carId 12
                // looks up "Spa_12"). This lap is the reference only when that key maps to its own
                // id, and the explicit null check makes a missing key false.
                var isCurrentRef = currentRefLapId != null && currentRefLapId == lap.id

                // The lap time is drawn before the REF badge, so the badge sits to its right.
                androidx.compose.material3.Text(
                    text = com.garnonex.pitcrewhub.telemetry.view.formatLapTime(lap.lapTimeMillis),
                    color = androidx.compose.ui.graphics.Color.Green,
                    fontSize = 18.sp,
                    fontWeight = androidx.compose.ui.text.font.FontWeight.Bold
                )

                // The REF badge marks the reference lap for this track and car pair. At most one
                // lap per key can show it, because the map holds one id per key.
                if (isCurrentRef) {
                    androidx.compose.foundation.layout.Spacer(androidx.compose.ui.Modifier.width(6.dp))
                    androidx.compose.foundation.layout.Box(
                        modifier = androidx.compose.ui.Modifier.background(androidx.compose.ui.graphics.Color(0xFFFBBF24).copy(alpha = 0.2f), androidx.compose.foundation.shape.RoundedCornerShape(4.dp)).border(1.dp, androidx.compose.ui.graphics.Color(0xFFFBBF24), androidx.compose.foundation.shape.RoundedCornerShape(4.dp)).padding(horizontal = 4.dp, vertical = 1.dp),
                        contentAlignment = androidx.compose.ui.Alignment.TopStart
                    ) {
                        androidx.compose.material3.Text(
                            text = "REF",
                            color = androidx.compose.ui.graphics.Color(0xFFFBBF24),
                            fontSize = 9.sp,
                            fontWeight = androidx.compose.ui.text.font.FontWeight.Bold
                        )
                    }
                }

                androidx.compose.foundation.layout.Spacer(androidx.compose.ui.Modifier.width(12.dp))

                // The star stays available for the current reference even if that lap is no longer
                // eligible, so it can still be unset. Other laps get it only when
                // isEligibleForReference() is true and the lap time is above zero.
                if (isCurrentRef || (lap.isEligibleForReference() && lap.lapTimeMillis > 0)) {
                    var tooltipText = if (isCurrentRef) "Active Reference Lap (Click to unset)" else "Set as Reference Lap"
                    // remember keyed on the handler and the lap keeps the same onClick lambda
                    // across recompositions and builds a new one only when either key changes. The
                    // share, video, replay and compare buttons below follow the same pattern.
                    val onReferenceLapClick = androidx.compose.runtime.remember(handleToggleReferenceLap, lap) { { handleToggleReferenceLap(lap) } }
                    com.garnonex.pitcrewhub.ui.TooltipIconButton(
                        tooltip = tooltipText,
                        onClick = onReferenceLapClick,
                        modifier = androidx.compose.ui.Modifier.pointerHoverIcon(androidx.compose.ui.input.pointer.PointerIcon.Hand)
                    ) {
                        Icon(
                            imageVector = Icons.Default.Star,
                            contentDescription = null,
                            tint = if (isCurrentRef) androidx.compose.ui.graphics.Color(0xFFFBBF24) else androidx.compose.ui.graphics.Color.White
                        )
                    }
                }

                // Whether a lap may be shared is left entirely to the isLapShareable predicate
                // supplied by the caller.
                if (isLapShareable(lap)) {
                    val onShareClick = androidx.compose.runtime.remember(handleShareLap, lap) { { handleShareLap(lap) } }
                    com.garnonex.pitcrewhub.ui.TooltipIconButton(
                        tooltip = "Share to Discord",
                        onClick = onShareClick,
                        modifier = androidx.compose.ui.Modifier.pointerHoverIcon(androidx.compose.ui.input.pointer.PointerIcon.Hand)
                    ) {
                        Icon(
                            imageVector = Icons.Default.Share,
                            contentDescription = null,
                            tint = androidx.compose.ui.graphics.Color.White
                        )
                    }
                }

                // YouTube Logic
                val isDesktop = !com.garnonex.pitcrewhub.isMobilePlatform()
                // The video button is built only on desktop. The Edit icon and "Manage" tooltip
                // appear when youtubeUrl has text, otherwise the Add icon and "Link" tooltip.
                if (isDesktop) {
                    var hasYoutube = !lap.youtubeUrl.isNullOrBlank()
                    var tooltipText = if (hasYoutube) "Manage Race Video" else "Link Race Video"
                    val onLinkVideoClick = androidx.compose.runtime.remember(handleLinkVideo, lap) { { handleLinkVideo(lap) } }

                    com.garnonex.pitcrewhub.ui.TooltipIconButton(
                        tooltip = tooltipText,
                        onClick = onLinkVideoClick,
                        modifier = androidx.compose.ui.Modifier.pointerHoverIcon(androidx.compose.ui.input.pointer.PointerIcon.Hand)
                    ) {
                        Icon(
                            imageVector = if (hasYoutube) Icons.Default.Edit else Icons.Default.Add,
                            contentDescription = null,
                            tint = androidx.compose.ui.graphics.Color.White
                        )
                    }
                }

                // Replay and compare are drawn for every local lap with no condition, each passing
                // this lap's entity to its handler.
                val onReplayClick = androidx.compose.runtime.remember(handleReplayOrCreateSelection, lap) { { handleReplayOrCreateSelection(lap) } }
                com.garnonex.pitcrewhub.ui.TooltipIconButton(
                    tooltip = "Replay Telemetry",
                    onClick = onReplayClick,
                    modifier = androidx.compose.ui.Modifier.pointerHoverIcon(androidx.compose.ui.input.pointer.PointerIcon.Hand)
                ) {
                    Icon(
                        imageVector = Icons.Default.PlayArrow,
                        contentDescription = null,
                        tint = androidx.compose.ui.graphics.Color.White
                    )
                }

                // Compare uses the same handleCompareSelect lambda type as the cloud card, so both
                // cards feed one selection path.
                val onCompareClick = androidx.compose.runtime.remember(handleCompareSelect, lap) { { handleCompareSelect(lap) } }
                com.garnonex.pitcrewhub.ui.TooltipIconButton(
                    tooltip = "Compare Lap",
                    onClick = onCompareClick,
                    modifier = androidx.compose.ui.Modifier.pointerHoverIcon(androidx.compose.ui.input.pointer.PointerIcon.Hand)
                ) {
                    Icon(
                        imageVector = Icons.Default.Search,
                        contentDescription = null,
                        tint = androidx.compose.ui.graphics.Color.White
                    )
                }
            }
        }
    }
}

/** Chips above a shared lap's car: track, lap number, time trial, tyre, fuel and whether the lap is
 *  in the local library. */
@Composable
private fun LapStatsChips(sharedLap: TelemetryLapDto, isLocallySaved: Boolean, measurementSystem: MeasurementSystem) {
    // A missing track name falls back to "Track " plus the trackId. The remaining chips are added
    // only when their data is present, and FlowRow wraps them onto new lines when they run out of
    // width.
    Text(sharedLap.trackName ?: "Track ${sharedLap.trackId}", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    // The lap number chip is skipped when lapNumber is null. The TT chip needs isTimeTrial to be
    // exactly true, so null counts as false.
    if (sharedLap.lapNumber != null) Text("Lap ${sharedLap.lapNumber}", color = Color(0xFF94A3B8), fontSize = 12.sp)
    if (sharedLap.isTimeTrial == true) Text("TT", color = Color(0xFFA78BFA), fontSize = 11.sp, fontWeight = FontWeight.Bold)
    // The tyre chip uses the same TireCompound lookup as the local card, but reads only the DTO's
    // own tireType, with no stint fallback.
    val compound = TireCompound.fromCode(sharedLap.tireType)
    if (compound != null) {
        Text(compound.code, modifier = Modifier.background(compound.badgeBgColor, RoundedCornerShape(4.dp)).padding(horizontal = 5.dp, vertical = 1.dp), color = compound.badgeTextColor, fontSize = 10.sp, fontWeight = FontWeight.ExtraBold)
    }
    val fuel = sharedLap.fuelAmount
    // Only a positive fuel amount gets a chip. Zero or null shows nothing, and the amount goes
    // through SettingsManager.formatFuel in the given units.
    if (fuel != null && fuel > 0f) Text("Fuel: ${SettingsManager.formatFuel(fuel, measurementSystem)}", color = Color(0xFF10B981), fontSize = 12.sp)
    // The last chip is always present and shows "In Library" or "Cloud Only" from the same flag
    // that chooses the action buttons.
    Text(if (isLocallySaved) "In Library" else "Cloud Only", color = if (isLocallySaved) Color(0xFF38BDF8) else Color(0xFFF59E0B), fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
}

/**
 * Inner text of the video badge. The padding sits on the text so the clickable Surface around it
 * wraps the label with room on each side.
 */
@Composable
private fun VideoBadgeContent(label: String) {
    Text(label, modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp), color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
}

/**
 * Shows an add-link icon when the lap has no video URL and a link icon when it has one, using the
 * same blank check as the badge and tooltip.
 */
@Composable
private fun ShareIconContent(sharedLap: TelemetryLapDto) {
    Icon(if (sharedLap.videoUrl.isNullOrBlank()) Icons.Default.AddLink else Icons.Default.Link, contentDescription = null, tint = Color(0xFFEF4444))
}
