/*
 * Content-type function that ignores its argument and always returns null.
 */
package com.garnonex.pitcrewhub.telemetry.view

object NullContentType : Function1<Any?, Nothing?> {
    override fun invoke(p1: Any?): Nothing? = null
}
