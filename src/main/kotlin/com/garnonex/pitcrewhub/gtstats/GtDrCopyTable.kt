/*
 * Builds a markdown progress table from the stat entries and current rating values, puts it on the
 * clipboard, and shows a confirmation message that is cleared 3.5 seconds later. Because it
 * suspends on the delay, it must run in a coroutine; overlapping calls let an earlier call clear a
 * later call's message.
 */
package com.garnonex.pitcrewhub.gtstats

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import com.garnonex.pitcrewhub.MeasurementSystem
import com.garnonex.pitcrewhub.auth.SonyAuthService
import kotlinx.coroutines.delay

suspend fun copyProgressTable(
    effectiveData: List<SonyAuthService.StatEntry>,
    driverNickname: String?,
    currentDriverRating: Int?,
    currentDrPointRatio: Float?,
    currentSafetyRating: String?,
    selectedRange: String,
    measurementSystem: MeasurementSystem,
    clipboardManager: ClipboardManager,
    copyFeedbackMessage: MutableState<String?>
) {
    val mdTable = formatProgressMarkdownTable(
        effectiveData,
        driverNickname ?: "Driver",
        currentDriverRating,
        currentDrPointRatio,
        currentSafetyRating,
        selectedRange,
        measurementSystem
    )
    clipboardManager.setText(AnnotatedString(mdTable))
    copyFeedbackMessage.value = "Progress table & benchmarks copied! Ready to paste into Discord."
    // Keep the confirmation visible for a moment, then clear it
    delay(3500)
    copyFeedbackMessage.value = null
}
