/*
 * Renders one saved lap as a bordered, clickable card inside a lazy list, called with the item's
 * index. The card is highlighted when the reference-lap map points its track and car pair at this
 * lap's id. Clicking launches a coroutine that sets or clears that reference through
 * SettingsManager. The card body is delegated to ReferenceLapCardContent with the shared fuel map
 * and measurement system.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.garnonex.pitcrewhub.MeasurementSystem
import com.garnonex.pitcrewhub.SettingsManager
import com.garnonex.pitcrewhub.data.SavedLapEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ReferenceLapItemContent(
    private val items: List<SavedLapEntity>,
    private val coroutineScope: CoroutineScope,
    private val refLapMapping: State<Map<String, Long>>,
    private val lapFuelMap: SnapshotStateMap<String, Float>,
    private val measurementSystem: State<MeasurementSystem>
) : @Composable LazyItemScope.(index: Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val lap = items[index]
        // The key joins track name and car id with an underscore, so track "Monza" and car 12 give
        // "Monza_12". A missing key yields null, which never equals the Long id, so that lap shows
        // as unselected.
        val isSelected = refLapMapping.value["${lap.trackName}_${lap.carId}"] == lap.id
        val cardBgColor = if (isSelected) Color(0xFF1E293B).copy(alpha = 0.8f) else Color(0xFF1E293B)
        val mod = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, bottom = 8.dp)
        val strokeWidth = if (isSelected) 2.dp else 1.dp
        val strokeColor = if (isSelected) Color(0xFFFBBF24) else Color(0x22FFFFFF)
        // Keyed on isSelected and lap so that a click after the selection changes runs the branch
        // for the current state, not a stale one.
        val onClick = remember(coroutineScope, isSelected, lap) {
            {
                coroutineScope.launch {
                    if (isSelected) {
                        SettingsManager.clearReferenceLap(lap.trackName, lap.carId)
                    } else {
                        SettingsManager.setReferenceLap(lap.trackName, lap.carId, lap.id)
                    }
                }
                // Makes the lambda return Unit instead of the Job from launch, so its type fits
                // clickable's onClick.
                Unit
            }
        }
        val shape = RoundedCornerShape(8.dp)
        Card(
            modifier = mod.border(strokeWidth, strokeColor, shape).clickable(onClick = onClick),
            shape = shape,
            colors = CardDefaults.cardColors(containerColor = cardBgColor)
        ) {
            ReferenceLapCardContent(isSelected, lap, lapFuelMap, measurementSystem)
        }
    }
}
