/*
 * Turns a per-item key lambda into an index lookup over the given list.
 */
package com.garnonex.pitcrewhub.telemetry.view

private class ItemKeyFunction(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
