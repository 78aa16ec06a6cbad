package com.garnonex.pitcrewhub.telemetry.view

/**
 * Maps a lazy list index to the content type of the item at that position.
 */
class TrackMapItemsContentTypeLookup<T>(
    private val contentType: (item: T) -> Any,
    private val items: List<T>
) : (Int) -> Any? {
    /**
     * An index outside 0 until items.size throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = contentType.invoke(items[index])
}
