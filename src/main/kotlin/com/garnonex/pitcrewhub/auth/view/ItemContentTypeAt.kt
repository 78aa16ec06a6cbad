/*
 * Maps a list index to that item's content type through the supplied lambda.
 */
package com.garnonex.pitcrewhub.auth.view

private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
