/*
 * Maps an index to its item's key using the given key selector.
 */
package com.garnonex.pitcrewhub.discord

class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
