/*
 * Reads the IP input state's current text once and passes that string to SettingsManager.
 */
package com.garnonex.pitcrewhub

import androidx.compose.runtime.MutableState

private suspend fun savePlaystationIp(ipInput: MutableState<String>) {
    val ip = ipInput.value
    SettingsManager.savePlaystationIp(ip)
}
