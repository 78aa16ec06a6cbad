/*
 * Key function that returns null for every item, so no custom key is given.
 */
package com.garnonex.pitcrewhub.league.view

object DefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
