/*
 * Renders one entry of a cloud lap search result list as a card. The caller builds a
 * CloudSearchItem around the shared item list and a set of Compose state holders, then calls
 * Content for each lazy-list index. Content derives the display values from the lap at that index:
 * patch version, fuel text, tire compound and rank badge colours. It then passes them, with every
 * state holder, to CloudSearchCardContent, so the nested card content works on the same state as
 * the caller.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.unit.dp
import com.garnonex.pitcrewhub.SettingsManager
import com.garnonex.pitcrewhub.parseIsoDateTimeToEpochMillis
import com.garnonex.pitcrewhub.telemetry.api.TelemetryLapDto
import com.garnonex.pitcrewhub.telemetry.model.GtPatchHistoryManager
import com.garnonex.pitcrewhub.telemetry.model.TireCompound
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the state holders passed in by the caller rather than copies, so writes made through them
 * reach every reader of the same state.
 */
class CloudSearchItem(
    private val items: List<Any>,
    private val measurementSystemDelegate: State<String>,
    private val uriHandler: UriHandler,
    private val loggedInDiscordIdDelegate: MutableState<String>,
    private val searchResultsDelegate: MutableState<List<TelemetryLapDto>>,
    private val coroutineScope: CoroutineScope,
    private val lapToEditVideoDelegate: MutableState<DisplayableCloudLap?>,
    private val lapToManageDelegate: MutableState<DisplayableCloudLap?>,
    private val isLoadingSharesDelegate: MutableState<Boolean>,
    private val friendsDelegate: MutableState<List<FriendResponse>>,
    private val currentSharesDelegate: MutableState<List<AccessResponse>>,
    private val lapToDeleteDelegate: MutableState<DisplayableCloudLap?>,
    private val downloadErrorDelegate: MutableState<TelemetryLapDto?>,
    private val downloadSuccessMsgDelegate: MutableState<String?>
) {

    @Composable
    fun Content(scope: LazyItemScope, index: Int) {
        // The index must be in range, and the element must be a DisplayableCloudLap; otherwise the
        // cast throws ClassCastException.
        val item = items[index] as DisplayableCloudLap
        val lap = item.lap
        // Position alone decides the best lap, so only the first row gets the gold border.
        val isBest = index == 0
        // A missing time-trial flag counts as not time trial.
        val isTT = lap.isTimeTrial ?: false
        
        val createdAt = lap.createdAt
        // Keyed on createdAt, so the timestamp is parsed again only when it changes between
        // recompositions.
        val parsedDateEpoch = remember(createdAt) {
            parseIsoDateTimeToEpochMillis(lap.createdAt)
        }
        
        // Patch version, falling back to the one active when the lap was recorded
        val patchVersion = lap.patchVersion ?: GtPatchHistoryManager.resolvePatchForTimestamp(parsedDateEpoch)

        // Fuel Formatting
        val fuelAmount = lap.fuelAmount
        val fuelCapacity = lap.fuelCapacity
        // The fuel line is shown only when both values are known and at least one is positive;
        // otherwise fuelText is null.
        val fuelText = if (fuelAmount != null && fuelCapacity != null && (fuelAmount > 0f || fuelCapacity > 0f)) {
            // For 30 of 60 the ratio gives 50; the result is clamped to 0..100, and zero capacity
            // gives 0 instead of dividing by zero.
            val fuelPct = if (fuelCapacity > 0f) (fuelAmount / fuelCapacity * 100).toInt().coerceIn(0, 100) else 0
            // A nearly full tank shows a bare "100%", for example 59.8/60 ≈ 0.997. A non-positive
            // capacity with positive fuel also shows "100%".
            val displayPct = if (fuelCapacity <= 0f || fuelAmount / fuelCapacity >= 0.995f) "100%" else 
                "${SettingsManager.formatFuel(fuelAmount, measurementSystemDelegate.value)} (${fuelPct}%)"
            "Fuel: $displayPct"
        } else null

        // Tire compound
        val tireCode = lap.tireType
        val selectedTire = TireCompound.fromCode(tireCode)

        // Rank badge colours: gold, silver and bronze for the top three
        val (bgBadge, textBadge) = when (index) {
            // Each badge background is its text colour at 25% alpha; rows after the third share
            // one grey pair.
            0 -> Color(0xFFEAB308).copy(alpha = 0.25f) to Color(0xFFEAB308)
            1 -> Color(0xFFCBD5E1).copy(alpha = 0.25f) to Color(0xFFCBD5E1)
            2 -> Color(0xFFF97316).copy(alpha = 0.25f) to Color(0xFFF97316)
            else -> Color(0xFF334155).copy(alpha = 0.6f) to Color(0xFF94A3B8)
        }
        
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 5.dp),
            shape = RoundedCornerShape(10.dp),
            colors = CardDefaults.cardColors(containerColor = Color(0xFF1E293B)),
            border = if (isBest) BorderStroke(1.dp, Color(0xFFEAB308).copy(alpha = 0.6f)) else BorderStroke(1.dp, Color(0xFF334155).copy(alpha = 0.7f))
        ) {
            CloudSearchCardContent(
                bgBadge, textBadge, index, item, lap, uriHandler, isTT, selectedTire,
                fuelText, patchVersion, loggedInDiscordIdDelegate, isBest, searchResultsDelegate,
                coroutineScope, lapToEditVideoDelegate, lapToManageDelegate, isLoadingSharesDelegate,
                friendsDelegate, currentSharesDelegate, lapToDeleteDelegate, downloadErrorDelegate, downloadSuccessMsgDelegate
            )
        }
    }
}
