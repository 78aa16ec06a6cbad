package com.garnonex.pitcrewhub.telemetry.view

import com.garnonex.pitcrewhub.data.SavedLapEntity

/**
 * A named class implementing key lookup for the saved laps LazyColumn.
 * Maps an item index to the key of the item at that index.
 */
class SavedLapsKeyLookup(
    private val key: (SavedLapEntity) -> Any,
    private val items: List<SavedLapEntity>
) : (Int) -> Any {
    /**
     * index must be valid for items, and keys must be unique because LazyColumn rejects
     * duplicates.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
