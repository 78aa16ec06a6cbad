/*
 * Maps a list index to the key computed for that list item.
 */
package com.garnonex.pitcrewhub.auth.view

private class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
