/*
 * Turns a lazy-list index into that item's content type, using the given selector.
 */
package com.garnonex.pitcrewhub.telemetry.view.stint

class StintItemContentType<T : Any>(
    private val contentType: (item: T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
