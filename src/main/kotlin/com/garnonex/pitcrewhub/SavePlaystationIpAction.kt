package com.garnonex.pitcrewhub

// Define the action callback for saving the broadcast address as the PlayStation IP address
val savePlaystationIpAction: suspend () -> Unit = {
    SettingsManager.savePlaystationIp("255.255.255.255")
}
