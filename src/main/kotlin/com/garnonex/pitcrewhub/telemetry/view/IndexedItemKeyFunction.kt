/*
 * Adapts a key lambda that takes both position and lap into a function of position alone.
 */
package com.garnonex.pitcrewhub.telemetry.view

import com.garnonex.pitcrewhub.telemetry.api.TelemetryLapDto

internal class IndexedItemKeyFunction(
    private val key: (Int, TelemetryLapDto) -> Any,
    private val items: List<TelemetryLapDto>,
    ) : (Int) -> Any {
    override operator fun invoke(index: Int): Any {
        // The index is passed through unchanged, so keys can depend on position.
        return key(index, items[index])
    }
}
