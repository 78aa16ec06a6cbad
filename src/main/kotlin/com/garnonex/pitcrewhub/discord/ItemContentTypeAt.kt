/*
 * Maps an index to the content type that the given selector assigns to its item.
 */
package com.garnonex.pitcrewhub.discord

class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
