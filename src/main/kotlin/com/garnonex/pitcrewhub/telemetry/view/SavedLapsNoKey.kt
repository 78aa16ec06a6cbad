package com.garnonex.pitcrewhub.telemetry.view

/**
 * A named object implementing the default content type: null for every item.
 */
object SavedLapsNoKey : (Any) -> Any? {
    /**
     * Returning null for every item puts all rows in one content type.
     */
    override fun invoke(item: Any): Any? = null
}
