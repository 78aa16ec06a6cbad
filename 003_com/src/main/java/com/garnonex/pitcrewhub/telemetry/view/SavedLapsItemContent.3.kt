package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garnonex.pitcrewhub.data.SavedLapEntity

/**
 * Item content for a lazy list. Each index renders one ReferenceLapCard. The state holders are
 * read inside invoke, so a change to compare mode, the compared laps or the measurement system
 * recomposes the visible items.
 */
internal class SavedLapsItemContent(
    private val items: List<SavedLapEntity>,
    private val handleToggleReferenceLap: (SavedLapEntity) -> Unit,
    private val handleReplayOrCreateSelection: (SavedLapEntity) -> Unit,
    private val onReplayLapWithVideo: (SavedLapEntity) -> Unit,
    private val handleCompareSelect: (SavedLapEntity) -> Unit,
    private val canUseVideoSync: Boolean,
    private val handleLinkVideo: (SavedLapEntity) -> Unit,
    private val isLapShareable: (SavedLapEntity) -> Boolean,
    private val handleShareLap: (SavedLapEntity) -> Unit,
    private val lapFuelMap: SnapshotStateMap<Long, Double>,
    private val lapToDelete: MutableState<SavedLapEntity?>,
    private val isCompareMode: MutableState<Boolean>,
    private val compareLap1: MutableState<SavedLapEntity?>,
    private val compareLap2: MutableState<SavedLapEntity?>,
    private val measurementSystem: State<MeasurementSystem>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override operator fun invoke(scope: LazyItemScope, index: Int) {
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
