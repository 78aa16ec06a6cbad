package com.garnonex.pitcrewhub.league.view

/**
 * Default content type for lazy list items: always returns null for every item.
 */
object DefaultContentType : (Any?) -> Any? {
    private val result = null

    /**
     * Every item gets the same null content type, so all items count as one kind.
     */
    override fun invoke(nullItem: Any?): Any? = result
}
