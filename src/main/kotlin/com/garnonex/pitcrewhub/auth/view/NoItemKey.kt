/*
 * Key function that ignores its argument and returns null for every item.
 */
package com.garnonex.pitcrewhub.auth.view

private object NoItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
