/*
 * Function that ignores its argument and always returns null.
 */
package com.garnonex.pitcrewhub.telemetry.view

object TrackMapCardDefaultKey : Function1<Any?, Nothing?> {
    override fun invoke(it: Any?): Nothing? = null
}
