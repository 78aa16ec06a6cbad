/*
 * A single shared function object that ignores its argument and returns null.
 */
package com.garnonex.pitcrewhub.telemetry.view

private object NullItemFunction : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
