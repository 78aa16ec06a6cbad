/*
 * Adapts a per-item content-type function to lookup by list index.
 */
package com.garnonex.pitcrewhub.league.view

class IndexedItemContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? { override fun invoke(index: Int): Any? = contentType(items[index]) }
