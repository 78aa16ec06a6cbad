/*
 * Adapts a per-item content-type function into one taking a list index; an index outside items
 * throws.
 */
package com.garnonex.pitcrewhub.telemetry.view

class ContentTypeByIndex(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
