package com.garnonex.pitcrewhub

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class SavedLapModesDisposable(
    private val startSavedLapsInCompareMode: MutableState<Boolean>,
    private val startSavedLapsInShareMode: MutableState<Boolean>
) : DisposableEffectResult {
    override fun dispose() {
        startSavedLapsInCompareMode.value = false
        startSavedLapsInShareMode.value = false
    }
}
