/*
 * Renders one row of the saved-stint list: it takes the stint at the given index, works out where
 * pit-stop markers belong among that race's non-qualifying stints, and passes the stint to a
 * StintCard together with its callbacks. Most callbacks only write to MutableState holders or to
 * the selected-id list owned by the caller, so the dialogs, selection and compare state live
 * outside this class. Only the delete-all callback does work here, by launching a deletion on the
 * supplied coroutine scope. Because composition reads State values such as compare mode, units and
 * the reference-lap map, the row recomposes when any of them changes.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.garnonex.pitcrewhub.MeasurementSystem
import com.garnonex.pitcrewhub.data.SavedLapDao
import com.garnonex.pitcrewhub.data.SavedLapEntity
import com.garnonex.pitcrewhub.data.SavedRaceDao
import com.garnonex.pitcrewhub.data.SavedRaceEntity
import com.garnonex.pitcrewhub.data.SavedStintDao
import com.garnonex.pitcrewhub.data.SavedStintEntity
import com.garnonex.pitcrewhub.StorageStats

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Content of one row in the stint list of SavedLapsScreen.
internal class SavedLapsScreenItemContent(
    private val items: List<SavedStintGroup>,
    private val currentStints: List<SavedStintGroup>,
    private val handleReplayOrCreateSelection: (SavedLapEntity) -> Unit,
    private val handleShareLap: (SavedLapEntity) -> Unit,
    private val handleCompareSelect: (SavedLapEntity) -> Unit,
    private val isLapShareable: (SavedLapEntity) -> Boolean,
    private val lapFuelMap: SnapshotStateMap<Long, Pair<Float, Float>>,
    private val canUseVideoSync: Boolean,
    private val handleLinkVideo: (SavedLapEntity) -> Unit,
    private val triggerReplayLapWithVideo: (SavedLapEntity) -> Unit,
    private val handleToggleReferenceLap: (SavedLapEntity) -> Unit,
    private val selectedStintIds: SnapshotStateList<String>,
    private val coroutineScope: CoroutineScope,
    private val lapDao: SavedLapDao,
    private val stintDao: SavedStintDao,
    private val raceDao: SavedRaceDao,
    private val trackToRename: MutableState<String?>,
    private val newTrackNameInput: MutableState<String>,
    private val lapToDelete: MutableState<SavedLapEntity?>,
    private val isCompareMode: MutableState<Boolean>,
    private val compareLap1: MutableState<SavedLapEntity?>,
    private val compareLap2: MutableState<SavedLapEntity?>,
    private val measurementSystem: State<MeasurementSystem>,
    private val refLapMapping: State<Map<String, Long>>,
    private val isStintSelectionMode: MutableState<Boolean>,
    private val stintForTirePicker: MutableState<SavedStintGroup?>,
    private val stintForCommentDialog: MutableState<SavedStintGroup?>,
    private val savedLaps: MutableState<List<SavedLapEntity>>,
    private val uniqueTracks: MutableState<List<String>>,
    private val uniqueCars: MutableState<List<String>>,
    private val storageStats: MutableState<StorageStats>,
    private val persistentStints: MutableState<List<SavedStintEntity>>,
    private val savedRaces: MutableState<List<SavedRaceEntity>>,
    private val stintToDelete: MutableState<SavedStintGroup?>,
    private val stintToSplit: MutableState<Pair<SavedStintGroup, Set<Long>>?>
)
{
    // The lazy item scope arrives as the first parameter, as in a lazy list item content.
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int)
    {
        // The index must lie within items; an index outside that range throws before anything is
        // drawn.
        val stint = items[index]

        // Pit-stop context: a stint follows a pit stop if an earlier non-Quali stint
        // of the same race exists, and precedes one if a later one exists.
        val isRaceNonQuali = stint.raceId != null && stint.stintRole != "QUALI"
        // Only stints of the same race whose role is not QUALI are kept, and they are ordered by
        // stintId, so a stint's position in the race follows the natural order of its id.
        val raceNonQualiStints = if (isRaceNonQuali) currentStints
            .filter { it.raceId == stint.raceId && it.stintRole != "QUALI" }
            .sortedBy { it.stintId } else emptyList()
        // The result is -1 when the stint has no race, is a QUALI stint, or is not found in
        // currentStints.
        val raceStintIdx = if (isRaceNonQuali) raceNonQualiStints.indexOfFirst { it.stintId == stint.stintId } else -1
        // For three race stints at positions 0, 1 and 2, the first gets only the after-marker, the
        // middle one gets both markers, and the last gets only the before-marker. A race with a
        // single stint gets neither marker, because index 0 is also lastIndex.
        val isAfterPitStop  = isRaceNonQuali && raceStintIdx > 0
        val isBeforePitStop = isRaceNonQuali && raceStintIdx >= 0 && raceStintIdx < raceNonQualiStints.lastIndex

        Box(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // Remembered without keys, so StintCard keeps receiving the same lambda instance
            // across recompositions of this row.
            val rememberedFunction1 = remember {
                { track: String ->
                    trackToRename.value = track
                    // The rename input starts out holding the current track name, so the dialog
                    // opens prefilled.
                    newTrackNameInput.value = track
                }
            }
            val rememberedFunction3 = remember {
                { lap: SavedLapEntity -> lapToDelete.value = lap }
            }
            // Keyed on the replay callback, so a new callback produces a new wrapper. A null lap
            // does nothing.
            val rememberedFunction10 = remember(triggerReplayLapWithVideo) {
                { lap: SavedLapEntity? -> if (lap != null) triggerReplayLapWithVideo(lap) }
            }
            // Keyed on stint, so the captured id stays current when this slot shows a different
            // stint.
            val rememberedFunction13 = remember(stint) {
                {
                    selectedStintIds.let { ids ->
                        if (stint.stintId in ids) {
                            // The call removes every copy of the id, so any duplicates are cleared
                            // as well.
                            ids.removeAll { it == stint.stintId }
                        } else {
                            ids.add(stint.stintId)
                        }
                    }
                    // The explicit Unit makes the lambda return Unit instead of the Boolean that
                    // add or removeAll returns.
                    Unit
                }
            }
            val rememberedFunction15 = remember(stint) { { stintForTirePicker.value = stint } }
            val rememberedFunction17 = remember(stint) { { stintForCommentDialog.value = stint } }
            // Delete-all is offered only for persistent stints that belong to no race. Otherwise
            // StintCard receives null for onDeleteAll.
            val rememberedFunction18: (() -> Unit)? = if (stint.isPersistent && stint.raceId == null)
                remember(coroutineScope, lapDao, stint, stintDao, raceDao) {
                    {
                        coroutineScope.launch {
                            // The laps go with their files and reference settings, then the stint, and
                            // every list is reloaded.
                            deleteStintWithLaps(
                                stint, stintDao, selectedStintIds, lapDao, stintToDelete, coroutineScope, raceDao,
                                savedLaps, uniqueTracks, uniqueCars, storageStats, persistentStints, savedRaces
                            )
                        }
                        // The explicit Unit makes the lambda return Unit instead of the Job from
                        // launch.
                        Unit
                    }
                }
            else null
            // This only records the stint as the pending deletion. No data is removed here.
            val rememberedFunction20 = remember(stint) { { stintToDelete.value = stint } }
            // The lap argument is ignored, and the split request starts with an empty id set.
            val rememberedFunction21 = remember(stint) { { _: SavedLapEntity -> stintToSplit.value = stint to emptySet() } }

            // isSelected reads the snapshot list during composition, so toggling selection
            // recomposes this row. isInList marks the card as shown inside the list.
            StintCard(
                stint = stint,
                onStartTrackRename = rememberedFunction1,
                onDeleteLap = rememberedFunction3,
                onPlayLap = handleReplayOrCreateSelection,
                onShareLap = handleShareLap,
                onCompareSelect = handleCompareSelect,
                isCompareMode = isCompareMode.value,
                compareLap1 = compareLap1.value,
                compareLap2 = compareLap2.value,
                isLapShareable = isLapShareable,
                lapFuelMap = lapFuelMap,
                measurementSystem = measurementSystem.value,
                canUseVideoSync = canUseVideoSync,
                onLinkVideo = handleLinkVideo,
                onPlayLapWithVideo = rememberedFunction10,
                referenceLapMap = refLapMapping.value,
                onToggleReferenceLap = handleToggleReferenceLap,
                isSelectionMode = isStintSelectionMode.value,
                isSelected = stint.stintId in selectedStintIds,
                onToggleSelected = rememberedFunction13,
                onPickTire = rememberedFunction15,
                onEditComment = rememberedFunction17,
                onDeleteAll = rememberedFunction18,
                onDeleteStint = rememberedFunction20,
                onSplitStint = rememberedFunction21,
                showPitStopBefore = isAfterPitStop,
                showPitStopAfter = isBeforePitStop,
                isInList = true,
            )
        }
    }

}
