/*
 * Starts five child coroutines in the receiver scope that keep the given Ref holders in step with
 * settings. Four of them pass a holder to its updater function, and the fifth collects the
 * tire-overheating voice flow directly, so readers see the latest value.
 */
package com.garnonex.pitcrewhub.telemetry.protocol

import com.garnonex.pitcrewhub.SettingsManager
import com.garnonex.pitcrewhub.TelemetryFrequency
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

internal fun CoroutineScope.settingsJob(
    currentFrequency: Ref.ObjectRef<TelemetryFrequency>,
    udpForwardEnabled: Ref.BooleanRef,
    udpForwardIp: Ref.ObjectRef<String>,
    udpForwardPort: Ref.IntRef,
    tireOverheatingVoiceEnabled: Ref.BooleanRef
) {
    launch { currentFrequencyUpdater(currentFrequency) }
    launch { udpForwardEnabledUpdater(udpForwardEnabled) }
    launch { udpForwardIpUpdater(udpForwardIp) }
    launch { udpForwardPortUpdater(udpForwardPort) }
    launch { SettingsManager.tireOverheatingVoiceEnabledFlow.collect { tireOverheatingVoiceEnabled.element = it } }
}
