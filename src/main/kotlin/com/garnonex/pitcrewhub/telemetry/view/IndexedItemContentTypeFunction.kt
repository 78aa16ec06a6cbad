/*
 * Maps every list position to a null content type, ignoring the lap itself.
 */
package com.garnonex.pitcrewhub.telemetry.view

import com.garnonex.pitcrewhub.telemetry.api.TelemetryLapDto

internal class IndexedItemContentTypeFunction(
    private val items: List<TelemetryLapDto>,
    ) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        // This access still throws for an index outside items.
        items[index]
        return null
    }
}
