/*
 * Function object that maps any item to a null key.
 */
package com.garnonex.pitcrewhub.telemetry.view

object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
