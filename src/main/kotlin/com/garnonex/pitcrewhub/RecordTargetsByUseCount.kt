/*
 * Puts share targets with higher use counts first; targets with equal counts compare as 0.
 */
package com.garnonex.pitcrewhub

import kotlin.comparisons.compareValues

class RecordTargetsByUseCount : Comparator<DiscordShareTarget> {
    // Descending by use count
    override fun compare(
        a: DiscordShareTarget,
        b: DiscordShareTarget,
    ): Int = compareValues(b.useCount, a.useCount)
}
