/*
 * Maps a list index to a content type that is always null, though it reads the item first, so an
 * out-of-range index still throws.
 */
package com.garnonex.pitcrewhub.telemetry.view

private class ItemsIndexedContentTypeFunction<T>(
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
