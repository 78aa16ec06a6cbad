/*
 * Turns a per-item key function into an index lookup that returns the key of the item at that
 * index.
 */
package com.garnonex.pitcrewhub.discord

internal class DiscordShareDialogItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
