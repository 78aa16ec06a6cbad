package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnonex.pitcrewhub.SettingsManager
import com.garnonex.pitcrewhub.getCurrentTimeMillis
import com.garnonex.pitcrewhub.telemetry.protocol.GTData
import kotlinx.coroutines.delay

@Composable
fun PerfectTiresOverlayCard(
    modifier: Modifier = Modifier,
    data: GTData?
) {
    // Starts with the first frame received, so a non-null first frame shows before any throttle
    // window.
    val displayedData = remember { mutableStateOf(data) }
    val lastUpdateMs = remember { mutableStateOf(0L) }

    val suspensionData = remember { mutableStateOf(data) }
    val lastSusUpdateMs = remember { mutableStateOf(0L) }

    // Initialize suspension baseline tracker
    val suspensionBaselineTracker = remember { SuspensionBaselineTracker() }

    // One timestamp serves both throttles, so a frame that passes the 500 ms check also passes the
    // 100 ms one.
    val now = getCurrentTimeMillis()
    val last = lastUpdateMs.value

    // Temperatures refresh at most every 500 ms. A null frame skips the wait so the display clears
    // at once. The check runs only on recomposition, so without new data the last kept frame stays
    // shown.
    if (now - last >= 500 || data == null) {
        displayedData.value = data
        lastUpdateMs.value = now
    }

    val lastSus = lastSusUpdateMs.value
    // Suspension refreshes every 100 ms, matching the tween(100) below, so each bar animation just
    // finishes as the next target arrives.
    if (now - lastSus >= 100 || data == null) {
        suspensionData.value = data
        lastSusUpdateMs.value = now
    }

    // Calculate tire suspension loads using suspensionData ref
    val suspensionLoads = calculateTireSuspensionLoads(suspensionData.value, suspensionBaselineTracker)
    val isSuspensionBarsEnabled = true

    // Use suspension loads
    val targetLoadFL1 = suspensionLoads.fl
    val targetLoadFR1 = suspensionLoads.fr
    val targetLoadRL1 = suspensionLoads.rl
    val targetLoadRR1 = suspensionLoads.rr

    val animLoadFL1 = animateFloatAsState(targetLoadFL1, animationSpec = tween(100))
    val animLoadFR1 = animateFloatAsState(targetLoadFR1, animationSpec = tween(100))
    val animLoadRL1 = animateFloatAsState(targetLoadRL1, animationSpec = tween(100))
    val animLoadRR1 = animateFloatAsState(targetLoadRR1, animationSpec = tween(100))

    val tempFL1 = displayedData.value?.tyreTempFL ?: 0f
    val tempFR1 = displayedData.value?.tyreTempFR ?: 0f
    val tempRL1 = displayedData.value?.tyreTempRL ?: 0f
    val tempRR1 = displayedData.value?.tyreTempRR ?: 0f

    // Load saved wheel scale from its Flow, but maintain local state for the UI
    val savedScale = SettingsManager.perfectTiresScaleFlow.collectAsState(initial = remember { SettingsManager.perfectTiresScale })
    // Use local state for UI updates, reset to the saved value when it changes
    val scale = remember(savedScale.value) { mutableStateOf(savedScale.value) }

    // Load saved font scale from its Flow, but maintain local state for the UI
    val savedFontScale = SettingsManager.perfectTiresFontScaleFlow.collectAsState(initial = remember { SettingsManager.perfectTiresFontScale })
    // Use local state for UI updates, reset to the saved value when it changes
    val fontScale = remember(savedFontScale.value) { mutableStateOf(savedFontScale.value) }

    // Load saved horizontal gap from its Flow, but maintain local state for the UI
    val savedHGap = SettingsManager.perfectTiresHGapFlow.collectAsState(initial = remember { SettingsManager.perfectTiresHGap })
    // Keyed on the saved value, so any local edit is replaced when the Flow emits a new value.
    val hGap = remember(savedHGap.value) { mutableStateOf(savedHGap.value) }

    // Load saved vertical gap from its Flow, but maintain local state for the UI
    val savedVGap = SettingsManager.perfectTiresVGapFlow.collectAsState(initial = remember { SettingsManager.perfectTiresVGap })
    val vGap = remember(savedVGap.value) { mutableStateOf(savedVGap.value) }

    // Debounce settings saves
    val scaleValue = scale.value
    // Keyed on the value, so a change within the 200 ms delay cancels the pending save. Only the
    // last value of a burst is written. The effect also runs on first composition and after a
    // reset from the Flow, saving the loaded value again.
    androidx.compose.runtime.LaunchedEffect(scaleValue) {
        delay(200)
        SettingsManager.savePerfectTiresScaleAsync(scale.value)
    }

    val fontScaleValue = fontScale.value
    androidx.compose.runtime.LaunchedEffect(fontScaleValue) {
        delay(200)
        SettingsManager.savePerfectTiresFontScaleAsync(fontScale.value)
    }

    val hGapValue = hGap.value
    androidx.compose.runtime.LaunchedEffect(hGapValue) {
        delay(200)
        SettingsManager.savePerfectTiresHGapAsync(hGap.value)
    }

    val vGapValue = vGap.value
    androidx.compose.runtime.LaunchedEffect(vGapValue) {
        delay(200)
        SettingsManager.savePerfectTiresVGapAsync(vGap.value)
    }

    BoxWithConstraints(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {

        PerfectTiresDisplay(
            wheelScale = scale.value,
            horizontalGap = hGap.value.dp,
            verticalGap = vGap.value.dp,
            showGapSliders = false,
            onHorizontalGapChange = { hGap.value = it },
            onVerticalGapChange = { vGap.value = it },
            tempFL1 = tempFL1,
            tempRL1 = tempRL1,
            tyreTempFL = tempFL1,
            isSuspensionBarsEnabled = isSuspensionBarsEnabled,
            tyreTempRL = tempRL1,
            fontSize = fontScale.value.sp,
            displayedData = displayedData.value,
            animLoadFL1 = animLoadFL1,
            animLoadRL1 = animLoadRL1,
            tempFR1 = tempFR1,
            tempRR1 = tempRR1,
            tyreTempFR = tempFR1,
            tyreTempRR = tempRR1,
            animLoadFR1 = animLoadFR1,
            animLoadRR1 = animLoadRR1
        )
    }
}
