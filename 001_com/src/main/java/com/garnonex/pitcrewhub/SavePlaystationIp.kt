/*
 * Reads the current text out of a Compose state holder and passes it to SettingsManager.
 */
package com.garnonex.pitcrewhub

import androidx.compose.runtime.MutableState

suspend fun savePlaystationIp(ipInput: MutableState<String>) {
    SettingsManager.savePlaystationIp(ipInput.value)
}
