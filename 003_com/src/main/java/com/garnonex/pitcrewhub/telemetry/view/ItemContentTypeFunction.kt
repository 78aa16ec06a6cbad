/*
 * Turns a per-item content-type lambda into an index lookup over a fixed list.
 */
package com.garnonex.pitcrewhub.telemetry.view

private class ItemContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
