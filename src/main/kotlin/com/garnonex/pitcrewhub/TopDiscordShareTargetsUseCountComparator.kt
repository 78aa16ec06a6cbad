/*
 * Orders share targets by useCount descending, because b is compared against a, so higher counts
 * sort first.
 */
package com.garnonex.pitcrewhub

import java.util.Comparator

class TopDiscordShareTargetsUseCountComparator<T> : Comparator<DiscordShareTarget> {
    override fun compare(a: DiscordShareTarget, b: DiscordShareTarget): Int {
        return compareValues(b.useCount, a.useCount)
    }
}
