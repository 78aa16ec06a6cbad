package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.garnonex.pitcrewhub.data.SavedLapEntity

/**
 * A named class implementing item content for the saved laps LazyColumn.
 * Holds references to all callback functions and state from SavedLapsScreen's scope
 * and delegates to LapCardContent for rendering.
 */
class SavedLapsItemContent(
    private val items: List<SavedLapEntity>,
    private val itemsPerPage: Int,
    private val leaderboardsPageState: MutableState<Int>,
    private val selectedTrackForLeaderboardState: MutableState<String?>,
    private val lapFuelMap: SnapshotStateMap<Long, Double>,
    private val measurementSystemState: State<String>,
    private val persistentStintsMap: Map<Long, DashboardViewModel.Stint>,
    private val handleToggleReferenceLap: (SavedLapEntity) -> Unit,
    private val isLapShareable: (SavedLapEntity) -> Boolean,
    private val handleShareLap: (SavedLapEntity) -> Unit,
    private val handleReplayOrCreateSelection: (SavedLapEntity) -> Unit,
    private val handleCompareSelect: (SavedLapEntity) -> Unit,
    private val refLapMappingState: State<Map<Long, List<SavedLapEntity>>>,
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
                    selectedTrackForLeaderboardState = selectedTrackForLeaderboardState,
                    lapFuelMap = lapFuelMap,
                    measurementSystemState = measurementSystemState,
                    persistentStintsMap = persistentStintsMap,
                    handleToggleReferenceLap = handleToggleReferenceLap,
                    isLapShareable = isLapShareable,
                    handleShareLap = handleShareLap,
                    handleReplayOrCreateSelection = handleReplayOrCreateSelection,
                    handleCompareSelect = handleCompareSelect,
                    refLapMappingState = refLapMappingState,
                    handleLinkVideo = handleLinkVideo
                )
            }
        }
    }
}
