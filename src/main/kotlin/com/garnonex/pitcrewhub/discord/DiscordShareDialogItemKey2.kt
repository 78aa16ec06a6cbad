/*
 * Turns a list index into the key function's result for that item.
 */
package com.garnonex.pitcrewhub.discord

public class DiscordShareDialogItemKey2 (
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any> {
  public override fun invoke(index: Int): Any = key(items[index])
}
