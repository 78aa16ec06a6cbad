package com.garnonex.pitcrewhub.telemetry.view

/**
 * Default `contentType` lambda of Compose's `items(...)`: every item has a
 * null content type.
 */
internal object NullItemKey : (Any?) -> Nothing? {
    /**
     * The function type requires the parameter, but it is ignored.
     */
    @Suppress("UnusedParameter")
    override fun invoke(it: Any?): Nothing? = null
}
