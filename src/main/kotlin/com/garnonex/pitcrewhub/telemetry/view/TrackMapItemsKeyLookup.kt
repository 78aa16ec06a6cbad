package com.garnonex.pitcrewhub.telemetry.view

/**
 * Maps a lazy list index to the key of the item at that position.
 */
class TrackMapItemsKeyLookup<T>(
    private val key: (item: T) -> Any,
    private val items: List<T>
) : (Int) -> Any? {
    /**
     * An index outside 0 until items.size throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
