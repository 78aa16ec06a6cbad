/*
 * Key function that ignores its item and always returns null.
 */
package com.garnonex.pitcrewhub.discord

object DiscordShareDialogItemsDefaultKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
