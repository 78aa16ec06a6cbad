/*
 * Turns a list index into the key that the supplied function gives for the follower at that index.
 */
package com.garnonex.pitcrewhub.gtstats

import com.garnonex.pitcrewhub.auth.SonyAuthService

class FriendsComparisonItemKey(
    private val key: (SonyAuthService.FollowerUser) -> Any,
    private val items: List<SonyAuthService.FollowerUser>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
