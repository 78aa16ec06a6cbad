/*
 * Adapts a per-lap key lambda into a function of list position.
 */
package com.garnonex.pitcrewhub.telemetry.view

import com.garnonex.pitcrewhub.telemetry.api.TelemetryLapDto

internal class ItemKeyFunction(
    private val key: (TelemetryLapDto) -> Any,
    private val items: List<TelemetryLapDto>,
    ) : (Int) -> Any {
    override operator fun invoke(index: Int): Any {
        // The key is non-null by type, unlike the content type.
        return key(items[index])
    }
}
