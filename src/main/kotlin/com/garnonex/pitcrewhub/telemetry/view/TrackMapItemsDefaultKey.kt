package com.garnonex.pitcrewhub.telemetry.view

/**
 * Default factory for lazy list items: yields null for every item.
 */
object TrackMapItemsDefaultKey : (Any?) -> Nothing? {
    /**
     * Nothing? admits only null, so this fits any nullable-result function slot.
     */
    override fun invoke(item: Any?): Nothing? = null
}
