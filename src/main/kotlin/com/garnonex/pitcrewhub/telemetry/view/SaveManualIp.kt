/*
 * Saves the typed PlayStation IP unchanged through SettingsManager and hides the manual IP dialog
 * once the save returns.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.runtime.MutableState
import com.garnonex.pitcrewhub.SettingsManager

private suspend fun saveManualIp(
    manualIpInputState: MutableState<String>,
    showManualIpDialogState: MutableState<Boolean>
) {
    SettingsManager.savePlaystationIp(manualIpInputState.value)
    showManualIpDialogState.value = false
}
