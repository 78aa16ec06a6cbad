/*
 * Turns a key function of index and item into one of index alone, looking the item up in the list.
 */
package com.garnonex.pitcrewhub.telemetry.view

private class ItemsIndexedKeyFunction<T>(
    private val key: ((Int, T) -> Any?),
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(index, items[index])
    }
}
