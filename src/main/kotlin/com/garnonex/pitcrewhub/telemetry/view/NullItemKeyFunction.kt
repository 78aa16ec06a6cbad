/*
 * Key function that returns null for any item, including null.
 */
package com.garnonex.pitcrewhub.telemetry.view

internal object NullItemKeyFunction : (Any?) -> Nothing? {
    override operator fun invoke(item: Any?): Nothing? {
        return null
    }
}
