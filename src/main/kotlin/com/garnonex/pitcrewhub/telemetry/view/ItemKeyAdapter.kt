package com.garnonex.pitcrewhub.telemetry.view

/** Maps an item index to the key of the item at that index. */
class ItemKeyAdapter(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : Function1<Int, Any> {
    /**
     * Index must lie within items, or this throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
