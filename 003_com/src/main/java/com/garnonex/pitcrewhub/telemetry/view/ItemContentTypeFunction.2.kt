/*
 * Adapts a per-lap content-type lambda into a function of list position.
 */
package com.garnonex.pitcrewhub.telemetry.view

import com.garnonex.pitcrewhub.telemetry.api.TelemetryLapDto

internal class ItemContentTypeFunction(
    private val contentType: ((TelemetryLapDto) -> Any?),
    private val items: List<TelemetryLapDto>,
    ) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        // An index outside items throws before contentType runs.
        return contentType(items[index])
    }
}
