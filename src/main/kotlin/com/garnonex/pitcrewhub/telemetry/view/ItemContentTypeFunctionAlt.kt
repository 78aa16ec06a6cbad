/*
 * Adapts a per-entry content-type lambda over saved laps into a function of list position.
 */
package com.garnonex.pitcrewhub.telemetry.view

import com.garnonex.pitcrewhub.data.SavedLapEntity

internal class ItemContentTypeFunctionAlt(
    private val contentType: ((SavedLapEntity) -> Any?),
    private val items: List<SavedLapEntity>,
    ) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
