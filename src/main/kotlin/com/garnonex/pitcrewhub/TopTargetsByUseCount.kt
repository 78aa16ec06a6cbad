/*
 * Ranks share targets by use count, highest first, as the primary key for top-target sorting.
 */
package com.garnonex.pitcrewhub

import kotlin.comparisons.compareValues

class TopTargetsByUseCount : Comparator<DiscordShareTarget> {
    // Descending by use count
    override fun compare(
        a: DiscordShareTarget,
        b: DiscordShareTarget,
    ): Int = compareValues(b.useCount, a.useCount)
}
