/*
 * Turns a per-item key function into one taking a list index into items.
 */
package com.garnonex.pitcrewhub.telemetry.view

class KeyByIndex(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
