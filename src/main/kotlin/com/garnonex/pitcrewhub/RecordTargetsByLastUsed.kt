package com.garnonex.pitcrewhub

import kotlin.comparisons.compareValues

class RecordTargetsByLastUsed(
    private val first: Comparator<DiscordShareTarget>,
) : Comparator<DiscordShareTarget> {
    // Falls back to descending last-used time when the first comparator ties
    override fun compare(
        a: DiscordShareTarget,
        b: DiscordShareTarget,
    ): Int {
        // Last-used time only breaks ties left by first. Example: with equal counts, lastUsed 90
        // precedes 10.
        val previousCompare = first.compare(a, b)
        return if (previousCompare != 0) {
            previousCompare
        } else {
            compareValues(b.lastUsed, a.lastUsed)
        }
    }
}
