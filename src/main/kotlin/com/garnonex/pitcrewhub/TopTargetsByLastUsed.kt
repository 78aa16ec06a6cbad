package com.garnonex.pitcrewhub

import kotlin.comparisons.compareValues

class TopTargetsByLastUsed(
    private val first: Comparator<DiscordShareTarget>,
) : Comparator<DiscordShareTarget> {
    // Falls back to descending last-used time when the first comparator ties
    override fun compare(
        a: DiscordShareTarget,
        b: DiscordShareTarget,
    ): Int {
        // The wrapped comparator decides first. Example: with equal use counts, lastUsed 100 sorts
        // before 40.
        val previousCompare = first.compare(a, b)
        return if (previousCompare != 0) {
            previousCompare
        } else {
            compareValues(b.lastUsed, a.lastUsed)
        }
    }
}
