/*
 * Re-runs the line chart with the same arguments, and reads and writes the chart's MutableState
 * holders for copy feedback, hover index, hover offset and zoom mode. Each setter writes straight
 * to the holder's value, so composition that reads that holder sees the new value when it next
 * recomposes.
 */
package com.garnonex.pitcrewhub.gtstats

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.geometry.Offset
import com.garnonex.pitcrewhub.MeasurementSystem

// Restart callback: calls the chart again with the captured arguments.
private fun gtDrLineChartRestart(
  data: List<*>,
  measurementSystem: MeasurementSystem,
  selectedRange: String,
  onRangeSelected: (String) -> Unit,
  currentDriverRating: Int?,
  currentDrPointRatio: Float?,
  driverNickname: String?,
  currentSafetyRating: String?,
  onShareDiscord: () -> Unit,
  changed: Int,
  defaultFlags: Int,
  composer: Composer,
  force: Int
): Unit {
  // Sets the lowest bit of the changed flags before passing them through updateChangedFlags.
  // defaultFlags is passed on unchanged.
  GtDrLineChart(
    data, measurementSystem, selectedRange, onRangeSelected, currentDriverRating,
    currentDrPointRatio, driverNickname, currentSafetyRating, onShareDiscord, composer,
    updateChangedFlags(changed or 1), defaultFlags
  )
  return Unit
}

// Readers and writers for the chart's remembered state.
private fun getCopyFeedbackMessage(copyFeedbackMessage: MutableState<String?>): String? =
  copyFeedbackMessage.value

/**
 * Null is stored as is, so the getter then returns null.
 */
internal fun setCopyFeedbackMessage(copyFeedbackMessage: MutableState<String?>, message: String?) {
  copyFeedbackMessage.value = message
}

private fun getHoveredIndex(hoveredIndex: MutableState<Int?>): Int? =
  hoveredIndex.value

/**
 * The index is stored without any check against the size of the data list.
 */
internal fun setHoveredIndex(hoveredIndex: MutableState<Int?>, index: Int?) {
  hoveredIndex.value = index
}

private fun getHoveredOffset(hoveredOffset: MutableState<Offset?>): Offset? =
  hoveredOffset.value

internal fun setHoveredOffset(hoveredOffset: MutableState<Offset?>, offset: Offset?) {
  hoveredOffset.value = offset
}

private fun isZoomMode(zoomMode: MutableState<Boolean>): Boolean =
  zoomMode.value

/**
 * Private, unlike the other setters, so zoom mode can only be changed from this file.
 */
private fun setZoomMode(zoomMode: MutableState<Boolean>, enabled: Boolean) {
  zoomMode.value = enabled
}
