/*
 * Turns a per-lap content-type function into an index-based lookup over items. An index outside
 * items throws.
 */
package com.garnonex.pitcrewhub.telemetry.view

import com.garnonex.pitcrewhub.data.SavedLapEntity

class ReferenceLapItemsContentType(
    private val contentType: (SavedLapEntity) -> Any?,
    private val items: List<SavedLapEntity>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val lap = items[index]
        return contentType(lap)
    }
}
