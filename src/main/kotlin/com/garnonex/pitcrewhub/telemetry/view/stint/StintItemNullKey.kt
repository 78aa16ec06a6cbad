package com.garnonex.pitcrewhub.telemetry.view.stint

// Default content type: no item gets a content type.
object StintItemNullKey : (Any?) -> Nothing? {
    /**
     * Returns null whatever it is given, so it fits any item type.
     */
    override fun invoke(it: Any?): Nothing? = null
}
