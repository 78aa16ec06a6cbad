/*
 * Turns a lazy-list index into that item's key, using the given selector.
 */
package com.garnonex.pitcrewhub.telemetry.view.stint

class StintItemKey<T : Any>(
    private val key: (item: T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
