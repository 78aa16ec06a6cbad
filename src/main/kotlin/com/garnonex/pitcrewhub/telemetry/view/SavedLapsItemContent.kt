package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.garnonex.pitcrewhub.MeasurementSystem
import com.garnonex.pitcrewhub.data.SavedLapEntity
import com.garnonex.pitcrewhub.data.SavedStintEntity
import com.garnonex.pitcrewhub.data.SavedRaceEntity
import com.garnonex.pitcrewhub.telemetry.view.stint.RaceEventCard
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color

// Lazy list item for one saved race: shows the race's stints in a padded RaceEventCard.
class SavedLapsItemContent(
    internal val items: List<*>,
    internal val historyStints: List<SavedStintGroup>,
    internal val handleReplayOrCreateSelection: (SavedLapEntity) -> Unit,
    internal val handleShareLap: (SavedLapEntity) -> Unit,
    internal val handleCompareSelect: (SavedLapEntity) -> Unit,
    internal val isLapShareable: (SavedLapEntity) -> Boolean,
    internal val lapFuelMap: SnapshotStateMap<Long, Pair<Float, Float>>,
    internal val canUseVideoSync: Boolean,
    internal val handleLinkVideo: (SavedLapEntity) -> Unit,
    internal val triggerReplayLapWithVideo: (SavedLapEntity) -> Unit,
    internal val handleToggleReferenceLap: (SavedLapEntity) -> Unit,
    internal val handleShareRace: (SavedRaceEntity, List<SavedStintGroup>) -> Unit,
    internal val raceToDeleteDelegate: MutableState<SavedRaceEntity?>,
    internal val raceToEditDelegate: MutableState<SavedRaceEntity?>,
    internal val trackToRenameDelegate: MutableState<String?>,
    internal val newTrackNameInputDelegate: MutableState<String>,
    internal val lapToDeleteDelegate: MutableState<SavedLapEntity?>,
    internal val isCompareModeDelegate: MutableState<Boolean>,
    internal val compareLap1Delegate: MutableState<SavedLapEntity?>,
    internal val compareLap2Delegate: MutableState<SavedLapEntity?>,
    internal val measurementSystemDelegate: State<MeasurementSystem>,
    internal val refLapMappingDelegate: State<Map<String, Long>>,
    internal val stintForTirePickerDelegate: MutableState<SavedStintGroup?>,
    internal val stintForCommentDialogDelegate: MutableState<SavedStintGroup?>,
    internal val stintToDeleteDelegate: MutableState<SavedStintGroup?>,
    internal val stintToSplitDelegate: MutableState<Pair<SavedStintGroup, Set<Long>>?>
) {
    @Composable
        operator fun invoke(
            it: LazyItemScope,
            index: Int
        ) {
            // The index must point at a SavedRaceEntity in items, or this cast throws
            // ClassCastException. Every row handled by this content must therefore be a race.
            val race = items[index] as SavedRaceEntity
            // Stints are matched by raceId and ordered by stintNumber, with startTime breaking
            // ties. A race with no stints gets an empty list.
            val raceStints: List<SavedStintGroup> =
                historyStints.filter { stint -> stint.raceId == race.id }
                    .sortedWith(
                        compareBy<SavedStintGroup> { it.stintNumber }
                            .thenBy { it.startDate })
            Box(
                modifier = Modifier
                    .padding(horizontal = 16.dp, vertical = 4.dp)
            ) {
                // Remembering the callbacks keeps the same lambda instances across recompositions,
                // so RaceEventCard sees unchanged parameters when only this item recomposes.
                val onRaceDelete = remember {
                    { selected: SavedRaceEntity -> raceToDeleteDelegate.value = selected }
                }
                val onRaceRename = remember {
                    { selected: SavedRaceEntity -> raceToEditDelegate.value = selected }
                }
                val onTrackRename = remember {
                    { trackName: String ->
                        trackToRenameDelegate.value = trackName
                        // The rename input is pre-filled with the current track name, so the
                        // dialog opens showing it.
                        newTrackNameInputDelegate.value = trackName
                    }
                }
                val onLapDelete = remember {
                    { lap: SavedLapEntity -> lapToDeleteDelegate.value = lap }
                }
                // This one is keyed on the callback, so a new triggerReplayLapWithVideo rebuilds
                // the lambda. The unkeyed remembers above and below keep the lambdas from the
                // first composition, along with the state holders they captured then.
                val onVideoLapClick = remember(triggerReplayLapWithVideo) {
                    { lap: SavedLapEntity -> triggerReplayLapWithVideo(lap) }
                }
                val onTirePicker = remember {
                    { stint: SavedStintGroup -> stintForTirePickerDelegate.value = stint }
                }
                val onCommentDialog = remember {
                    { stint: SavedStintGroup -> stintForCommentDialogDelegate.value = stint }
                }
                val onStintDelete = remember {
                    { stint: SavedStintGroup -> stintToDeleteDelegate.value = stint }
                }
                val onStintSplit = remember {
                    { stint: SavedStintGroup, pitInIds: Set<Long> -> stintToSplitDelegate.value = stint to pitInIds }
                }
                // Reading .value on these states here subscribes this item to them, so a change in
                // compare mode, the selected laps, units or reference-lap mapping recomposes the
                // card.
                RaceEventCard(
                    race,
                    raceStints,
                    onRaceDelete,
                    onRaceRename,
                    onTrackRename,
                    onLapDelete,
                    handleReplayOrCreateSelection,
                    handleShareLap,
                    handleCompareSelect,
                    isCompareModeDelegate.value,
                    compareLap1Delegate.value,
                    compareLap2Delegate.value,
                    isLapShareable,
                    lapFuelMap,
                    measurementSystemDelegate.value,
                    canUseVideoSync,
                    handleLinkVideo,
                    onVideoLapClick,
                    refLapMappingDelegate.value,
                    handleToggleReferenceLap,
                    onTirePicker,
                    onCommentDialog,
                    onStintDelete,
                    onStintSplit,
                    handleShareRace
                )
            }
        }
}

/**
 * A named class implementing item content for the saved laps LazyColumn.
 * Holds references to all callback functions and state from SavedLapsScreen's scope
 * and delegates to LapCardContent for rendering.
 */
class LeaderboardItemContent(
    private val items: List<SavedLapEntity>,
    private val itemsPerPage: Int,
    private val leaderboardsPageState: MutableState<Int>,
    private val selectedTrackForLeaderboardState: MutableState<String?>,
    private val lapFuelMap: SnapshotStateMap<Long, Pair<Float, Float>>,
    private val measurementSystemState: State<MeasurementSystem>,
    private val persistentStintsMap: Map<String, SavedStintEntity>,
    private val handleToggleReferenceLap: (SavedLapEntity) -> Unit,
    private val isLapShareable: (SavedLapEntity) -> Boolean,
    private val handleShareLap: (SavedLapEntity) -> Unit,
    private val handleReplayOrCreateSelection: (SavedLapEntity) -> Unit,
    private val handleCompareSelect: (SavedLapEntity) -> Unit,
    private val refLapMappingState: State<Map<String, Long>>,
    private val handleLinkVideo: (SavedLapEntity) -> Unit
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // index is page-local and must lie within items; an out-of-range index throws.
        val lap = items[index]
        // Rank counts across pages. With itemsPerPage 10, page 2 and index 3, rank is 2*10+3+1 =
        // 24. Podium styling follows this rank, not the index.
        val rank = leaderboardsPageState.value * itemsPerPage + index + 1
        val isGold = rank == 1
        val isSilver = rank == 2
        val isBronze = rank == 3
        // Podium accent colour; null outside the top three
        val rankAccentColor: Color? = when {
            isGold -> Color(0xFFF59E0B)
            isSilver -> Color(0xFF94A3B8)
            isBronze -> Color(0xFFCD7F32)
            else -> null
        }

        Box(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Card(
                shape = RoundedCornerShape(8.dp),
                colors = CardDefaults.cardColors(
                    containerColor = when {
                        // Podium fills carry alpha 0x59 (about 35%), so they tint translucently,
                        // while the default fill is opaque.
                        isGold -> Color(0x59CA8A04)
                        isSilver -> Color(0x5994A3B8)
                        isBronze -> Color(0x59B45309)
                        else -> Color(0xFF1E293B)
                    }
                ),
                border = if (rankAccentColor != null) {
                    // The border reuses the podium accent at half opacity. Cards outside the top
                    // three get no border.
                    BorderStroke(1.dp, rankAccentColor.copy(alpha = 0.5f))
                } else {
                    null
                }
            ) {
                // State holders and callbacks are passed on without being read here, so their
                // values are read inside LapCardContent.
                LapCardContent(
                    rank = rank,
                    isGold = isGold,
                    isSilver = isSilver,
                    isBronze = isBronze,
                    lap = lap,
                    selectedTrackForLeaderboard = selectedTrackForLeaderboardState,
                    lapFuelMap = lapFuelMap,
                    measurementSystem = measurementSystemState,
                    persistentStintsMap = persistentStintsMap,
                    handleToggleReferenceLap = handleToggleReferenceLap,
                    isLapShareable = isLapShareable,
                    handleShareLap = handleShareLap,
                    handleReplayOrCreateSelection = handleReplayOrCreateSelection,
                    handleCompareSelect = handleCompareSelect,
                    refLapMapping = refLapMappingState,
                    handleLinkVideo = handleLinkVideo
                ).invoke(this)
            }
        }
    }
}

/**
 * Item content for a lazy list. Each index renders one ReferenceLapCard. The state holders are
 * read inside invoke, so a change to compare mode, the compared laps or the measurement system
 * recomposes the visible items.
 */
internal class ReferenceLapItemContent(
    private val items: List<SavedLapEntity>,
    private val handleToggleReferenceLap: (SavedLapEntity) -> Unit,
    private val handleReplayOrCreateSelection: (SavedLapEntity) -> Unit,
    private val onReplayLapWithVideo: (SavedLapEntity) -> Unit,
    private val handleCompareSelect: (SavedLapEntity) -> Unit,
    private val canUseVideoSync: Boolean,
    private val handleLinkVideo: (SavedLapEntity) -> Unit,
    private val isLapShareable: (SavedLapEntity) -> Boolean,
    private val handleShareLap: (SavedLapEntity) -> Unit,
    private val lapFuelMap: SnapshotStateMap<Long, Pair<Float, Float>>,
    private val lapToDelete: MutableState<SavedLapEntity?>,
    private val isCompareMode: MutableState<Boolean>,
    private val compareLap1: MutableState<SavedLapEntity?>,
    private val compareLap2: MutableState<SavedLapEntity?>,
    private val measurementSystem: State<MeasurementSystem>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items. This list must be the one whose size was given to the
        // lazy list.
        val lap = items[index]
        Box(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // Remembered per lap, so the card gets the same lambda instances across recompositions
            // until the lap or handler changes.
            val onToggleRef = remember(handleToggleReferenceLap, lap) { { handleToggleReferenceLap(lap) } }
            val onDeleteLap = remember(lap) { { lapToDelete.value = lap } }
            // The card supplies an entity, but this ignores it and replays the captured lap.
            val onReplayVideo = remember(onReplayLapWithVideo, lap) { { _: SavedLapEntity -> onReplayLapWithVideo(lap) } }
            ReferenceLapCard(
                item = lap,
                onToggleReference = onToggleRef,
                onDelete = onDeleteLap,
                onReplay = handleReplayOrCreateSelection,
                onReplayWithVideo = onReplayVideo,
                onCompareSelect = handleCompareSelect,
                isCompareMode = isCompareMode.value,
                compareLap1 = compareLap1.value,
                compareLap2 = compareLap2.value,
                canUseVideoSync = canUseVideoSync,
                onLinkVideo = handleLinkVideo,
                isShareable = isLapShareable,
                onShare = handleShareLap,
                lapFuelMap = lapFuelMap,
                measurementSystem = measurementSystem.value
            )
        }
    }
}
