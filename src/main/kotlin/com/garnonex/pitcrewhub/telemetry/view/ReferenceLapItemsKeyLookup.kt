/*
 * Turns a per-lap key function into an index-based lookup over items. An out-of-range index throws
 * on list access.
 */
package com.garnonex.pitcrewhub.telemetry.view

import com.garnonex.pitcrewhub.data.SavedLapEntity

class ReferenceLapItemsKeyLookup(
    private val key: (SavedLapEntity) -> Any?,
    private val items: List<SavedLapEntity>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return key(item)
    }
}
