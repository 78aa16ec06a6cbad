package com.garnonex.pitcrewhub.league.view

/**
 * Adapter that maps an item index to the [contentType] of the item at that index.
 */
class IndexedContentType<T>(
    val contentType: (T) -> Any?,
    val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // index must be in 0 until items.size, or the lookup throws.
        return contentType.invoke(items[index])
    }
}
