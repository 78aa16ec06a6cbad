/*
 * Polls twice a second and sets the status to NoSignal when packets stop for over two seconds.
 */
package com.garnonex.pitcrewhub.telemetry.protocol

import kotlin.jvm.internal.Ref
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun GT7TelemetryService.monitorPacketTimeout(
    scope: CoroutineScope,
    hasReceivedPacket: Ref.BooleanRef,
    lastPacketTime: Ref.ObjectRef<TimeSource.Monotonic.ValueTimeMark>
) {
    // Runs until the scope is cancelled.
    while (scope.isActive) {
        delay(500)
        // Skipped until a first packet arrives.
        if (hasReceivedPacket.element) {
            val elapsed = lastPacketTime.element.elapsedNow()
            // Skips the write when already NoSignal.
            if (elapsed > 2.seconds && _status.value != TelemetryStatus.NoSignal) {
                _status.value = TelemetryStatus.NoSignal
            }
        }
    }
}
