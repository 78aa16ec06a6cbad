package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.garnonex.pitcrewhub.SettingsManager
import com.garnonex.pitcrewhub.telemetry.protocol.GTData

// State getters and setters for the card's displayed data, timestamps, animated load values
// and scale/gap settings, plus the slider callbacks that update those states and save them.

private fun onWheelScaleChange(wheelScale: MutableState<Float>, it: Float) { setWheelScale(wheelScale, it) }
/**
 * Saving happens only here, when the slider is released. The change handlers only set in-memory
 * state, so one drag writes the setting once rather than on every step.
 */
private fun onWheelScaleChangeFinished(finalVal: Float) { SettingsManager.savePerfectTiresScaleAsync(finalVal) }
private fun onFontScaleChange(fontScale: MutableState<Float>, it: Float) { setFontScale(fontScale, it) }
private fun onFontScaleChangeFinished(finalVal: Float) { SettingsManager.savePerfectTiresFontScaleAsync(finalVal) }
private fun onHGapChange(hGap: MutableState<Float>, it: Float) { setHGap(hGap, it) }
private fun onHGapChangeFinished(finalVal: Float) { SettingsManager.savePerfectTiresHGapAsync(finalVal) }
private fun onVGapChange(vGap: MutableState<Float>, it: Float) { setVGap(vGap, it) }
private fun onVGapChangeFinished(finalVal: Float) { SettingsManager.savePerfectTiresVGapAsync(finalVal) }

private fun getDisplayedData(displayedData: MutableState<GTData>) = displayedData.value
private fun setDisplayedData(displayedData: MutableState<GTData>, data: GTData) { displayedData.value = data }
private fun getLastUpdateMs(lastUpdateMs: MutableState<Long>) = lastUpdateMs.value
private fun setLastUpdateMs(lastUpdateMs: MutableState<Long>, l: Long) { lastUpdateMs.value = l }
/**
 * Suspension data and its timestamp are kept apart from displayed data and its timestamp, so each
 * pair is read and written independently.
 */
private fun getSuspensionData(suspensionData: MutableState<GTData>) = suspensionData.value
private fun setSuspensionData(suspensionData: MutableState<GTData>, data: GTData) { suspensionData.value = data }
private fun getLastSusUpdateMs(lastSusUpdateMs: MutableState<Long>) = lastSusUpdateMs.value
private fun setLastSusUpdateMs(lastSusUpdateMs: MutableState<Long>, l: Long) { lastSusUpdateMs.value = l }

/**
 * Load values are read-only State; nothing in these helpers writes them.
 */
private fun getAnimLoadFL(animLoadFL: State<Float>) = animLoadFL.value
private fun getAnimLoadFR(animLoadFR: State<Float>) = animLoadFR.value
private fun getAnimLoadRL(animLoadRL: State<Float>) = animLoadRL.value
private fun getAnimLoadRR(animLoadRR: State<Float>) = animLoadRR.value
/**
 * Saved values arrive as read-only State. Only the live copies (wheelScale, fontScale, hGap, vGap)
 * are MutableState and change while a slider moves.
 */
private fun getSavedScale(savedScale: State<Float>) = savedScale.value
private fun getWheelScale(wheelScale: MutableState<Float>) = wheelScale.value
private fun setWheelScale(wheelScale: MutableState<Float>, f: Float) { wheelScale.value = f }
private fun getSavedFontScale(savedFontScale: State<Float>) = savedFontScale.value
private fun getFontScale(fontScale: MutableState<Float>) = fontScale.value
private fun setFontScale(fontScale: MutableState<Float>, f: Float) { fontScale.value = f }
private fun getSavedHGap(savedHGap: State<Float>) = savedHGap.value
private fun getHGap(hGap: MutableState<Float>) = hGap.value
private fun setHGap(hGap: MutableState<Float>, f: Float) { hGap.value = f }
private fun getSavedVGap(savedVGap: State<Float>) = savedVGap.value
private fun getVGap(vGap: MutableState<Float>) = vGap.value
private fun setVGap(vGap: MutableState<Float>, f: Float) { vGap.value = f }
