package com.garnonex.pitcrewhub.telemetry.view

// Resolves the content type of the list item at the given index.
class ItemContentLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {

    /**
     * Throws IndexOutOfBoundsException when index is outside items.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
