package com.garnonex.pitcrewhub.telemetry.view

/** Same pattern as [ItemsKeyLookup]; used for `items(contentType)`, resolving `contentType(items[index])` per index. */
class ItemsContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An out-of-range index throws IndexOutOfBoundsException; null elements reach contentType
     * unchanged.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
