/*
 * Turns a per-item function into an index-based one: index i yields contentType(items[i]), and an
 * index outside the list throws.
 */
package com.garnonex.pitcrewhub.league.view

class IndexedItemContent(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
