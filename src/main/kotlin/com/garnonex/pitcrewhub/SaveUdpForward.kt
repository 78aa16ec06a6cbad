/*
 * Saves the UDP forward target: first the IP text read from the input state, then a port the
 * caller has already parsed to an Int.
 */
package com.garnonex.pitcrewhub

import androidx.compose.runtime.MutableState

private suspend fun saveUdpForward(forwardIpInput: MutableState<String>, parsedForwardPort: Int) {
    val forwardIp = forwardIpInput.value
    SettingsManager.saveUdpForwardIp(forwardIp)
    SettingsManager.saveUdpForwardPort(parsedForwardPort)
}
