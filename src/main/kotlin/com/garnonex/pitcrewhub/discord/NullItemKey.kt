/*
 * A key selector that returns null for every item, whatever the input.
 */
package com.garnonex.pitcrewhub.discord

object NullItemKey : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
