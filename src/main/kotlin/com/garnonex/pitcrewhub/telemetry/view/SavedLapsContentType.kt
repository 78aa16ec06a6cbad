package com.garnonex.pitcrewhub.telemetry.view

import com.garnonex.pitcrewhub.data.SavedLapEntity

/**
 * A named class implementing content type lookup for the saved laps LazyColumn.
 * Maps an item index to the content type of the item at that index.
 */
class SavedLapsContentType(
    private val contentType: (SavedLapEntity) -> Any?,
    private val items: List<SavedLapEntity>
) : (Int) -> Any? {
    /**
     * Rows with equal content types can reuse each other's compositions. index must be in range.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
