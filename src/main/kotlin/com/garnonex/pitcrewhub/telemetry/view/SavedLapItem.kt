/*
 * Draws one entry of the shared-lap list as a bordered card and works out whether that lap already
 * exists among the locally saved laps. The constructor captures the lap list, the shared states
 * and the callbacks once. invoke then runs for each list index: it looks up the lap, searches
 * savedLaps.value for a match, picks the border colour from the result and hands the card body to
 * SavedLapCardContent. The mutable states passed through are read and set by that content, not
 * here.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.unit.dp

import com.garnonex.pitcrewhub.MeasurementSystem
import com.garnonex.pitcrewhub.data.SavedLapEntity
import com.garnonex.pitcrewhub.telemetry.api.TelemetryLapDto

/**
 * One row of the shared-lap list, showing items[index] and whether it already exists among
 * savedLaps.
 */
internal class SavedLapItem(
    private val items: List<TelemetryLapDto>,
    private val savedLaps: MutableState<List<SavedLapEntity>>,
    private val uriHandler: UriHandler,
    private val measurementSystem: State<MeasurementSystem>,
    private val handleDownloadCloudLap: (TelemetryLapDto) -> Unit,
    private val onReplayLap: (SavedLapEntity) -> Unit,
    private val handleCompareSelect: (SavedLapEntity) -> Unit,
    private val sharedLapToEditVideo: MutableState<TelemetryLapDto?>,
    private val sharedLapToManageShares: MutableState<TelemetryLapDto?>,
    private val isDownloadingCloudLap: MutableState<String?>,
    private val sharedLapToDelete: MutableState<TelemetryLapDto?>,
    ) {
    /**
     * It reads savedLaps.value while composing, so the match and the border are recomputed when
     * that state is reassigned.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must be within items, otherwise this throws IndexOutOfBoundsException.
        val sharedLap = items[index]
        // Use sharedUuid for more reliable matching, but also check some basic characteristics
        val localMatch = savedLaps.value.find { 
            // Because && binds tighter than ||, a saved lap matches in either of two cases: its
            // non-blank sharedUuid equals the shared lap's, or its lap time, track name and car id
            // all equal the shared lap's. A saved lap with a null sharedUuid can still match
            // through the second case, for example when lapTimeMillis is 92345 and lapTimeMs is
            // 92345 on the same track and car. find returns the first match in list order.
            !it.sharedUuid.isNullOrBlank() && it.sharedUuid == sharedLap.sharedUuid ||
            (it.lapTimeMillis == sharedLap.lapTimeMs.toInt() && it.trackName == sharedLap.trackName && it.carId == sharedLap.carId)
        }
        // The border uses this: a matched lap gets the slate border, an unmatched one gets amber
        // at half opacity.
        val isLocallySaved = localMatch != null
        
        // The 4 dp vertical padding on each row leaves an 8 dp gap between neighbouring cards.
        Box(modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) {
            // The card fills the padded width. Only its border changes with the match result,
            // while the fill colour is the same for every row.
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(10.dp),
                colors = CardDefaults.cardColors(containerColor = Color(0xFF1E293B)),
                border = BorderStroke(
                    1.dp,
                    if (isLocallySaved) Color(0xFF334155) else Color(0xFFF59E0B).copy(alpha = 0.5f)
                )
            ) {
                // localMatch is null exactly when isLocallySaved is false.
                SavedLapCardContent(
                    sharedLap = sharedLap,
                    uriHandler = uriHandler,
                    isLocallySaved = isLocallySaved,
                    measurementSystem = measurementSystem,
                    handleDownloadCloudLap = handleDownloadCloudLap,
                    onReplayLap = onReplayLap,
                    localMatch = localMatch,
                    handleCompareSelect = handleCompareSelect,
                    sharedLapToEditVideo = sharedLapToEditVideo,
                    sharedLapToManageShares = sharedLapToManageShares,
                    isDownloadingCloudLap = isDownloadingCloudLap,
                    sharedLapToDelete = sharedLapToDelete
                ).content(this)
            }
        }
    }
}
