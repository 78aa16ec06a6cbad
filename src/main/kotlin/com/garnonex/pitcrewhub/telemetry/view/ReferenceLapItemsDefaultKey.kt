/*
 * A key function that ignores its argument and returns null for every item.
 */
package com.garnonex.pitcrewhub.telemetry.view

object ReferenceLapItemsDefaultKey : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? {
        return null
    }
}
