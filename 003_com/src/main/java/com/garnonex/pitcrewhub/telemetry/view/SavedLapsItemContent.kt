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
import com.garnonex.pitcrewhub.data.SavedRaceEntity
import com.garnonex.pitcrewhub.telemetry.view.stint.RaceEventCard

// Lazy list item for one saved race: shows the race's stints in a padded RaceEventCard.
class SavedLapsItemContent(
    internal val items: List<*>,
    internal val historyStints: List<SavedStintGroup>,
    internal val handleReplayOrCreateSelection: (SavedLapEntity) -> Unit,
    internal val handleShareLap: (SavedLapEntity) -> Unit,
    internal val handleCompareSelect: (SavedLapEntity) -> Unit,
    internal val isLapShareable: (SavedLapEntity) -> Boolean,
    internal val lapFuelMap: SnapshotStateMap<Long?, SavedFuelAnalysis?>,
    internal val canUseVideoSync: Boolean,
    internal val handleLinkVideo: (SavedLapEntity) -> Unit,
    internal val triggerReplayLapWithVideo: (SavedLapEntity) -> Unit,
    internal val handleToggleReferenceLap: (SavedLapEntity) -> Unit,
    internal val handleShareRace: (Long, String) -> Unit,
    internal val raceToDeleteDelegate: MutableState<SavedRaceEntity?>,
    internal val raceToEditDelegate: MutableState<SavedRaceEntity?>,
    internal val trackToRenameDelegate: MutableState<String?>,
    internal val newTrackNameInputDelegate: MutableState<String>,
    internal val lapToDeleteDelegate: MutableState<SavedLapEntity?>,
    internal val isCompareModeDelegate: MutableState<Boolean>,
    internal val compareLap1Delegate: MutableState<SavedLapEntity?>,
    internal val compareLap2Delegate: MutableState<SavedLapEntity?>,
    internal val measurementSystemDelegate: State<MeasurementSystem>,
    internal val refLapMappingDelegate: State<Map<Long, Long>>,
    internal val stintForTirePickerDelegate: MutableState<SavedStintGroup?>,
    internal val stintForCommentDialogDelegate: MutableState<SavedStintGroup?>,
    internal val stintToDeleteDelegate: MutableState<SavedStintGroup?>,
    internal val stintToSplitDelegate: MutableState<Pair<SavedStintGroup, SavedLapEntity>?>
) :
    @Composable (LazyItemScope, Int) -> Unit {
    @Composable
        override fun invoke(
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
                            .thenBy { it.startTime })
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
                    { stint: SavedStintGroup, lap: SavedLapEntity -> stintToSplitDelegate.value = stint to lap }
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
