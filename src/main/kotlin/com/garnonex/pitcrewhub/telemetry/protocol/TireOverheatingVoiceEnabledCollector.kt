/*
 * A flow collector writes each emitted tire-overheating voice setting into a shared boolean
 * reference, so other code can read the latest value without suspending.
 */
package com.garnonex.pitcrewhub.telemetry.protocol

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

internal class TireOverheatingVoiceEnabledCollector(
    private val tireOverheatingVoiceEnabled: Ref.BooleanRef,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        tireOverheatingVoiceEnabled.element = value
    }
}
