package com.garnonex.pitcrewhub.telemetry.view

/**
 * Models Compose `items(key)`, which resolves `key(items[index])` per index.
 */
class ItemsKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An out-of-range index throws IndexOutOfBoundsException; null elements reach key unchanged.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
