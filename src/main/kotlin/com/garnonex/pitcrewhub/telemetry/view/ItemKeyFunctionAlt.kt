/*
 * Adapts a per-entry key lambda over saved laps into a function of list position.
 */
package com.garnonex.pitcrewhub.telemetry.view

import com.garnonex.pitcrewhub.data.SavedLapEntity

internal class ItemKeyFunctionAlt(
    private val key: (SavedLapEntity) -> Any,
    private val items: List<SavedLapEntity>,
    ) : (Int) -> Any {
    override operator fun invoke(index: Int): Any {
        return key(items[index])
    }
}
