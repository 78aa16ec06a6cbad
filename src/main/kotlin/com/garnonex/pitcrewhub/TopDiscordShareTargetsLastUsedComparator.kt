/*
 * Chains a second sort key, where the given comparator decides first and only its ties fall
 * through to lastUsed.
 */
package com.garnonex.pitcrewhub

import java.util.Comparator

public class TopDiscordShareTargetsLastUsedComparator<T>(private val thenByDescending: Comparator<DiscordShareTarget>) :
    Comparator<DiscordShareTarget> {
    override fun compare(a: DiscordShareTarget, b: DiscordShareTarget): Int {
        val previousCompare = thenByDescending.compare(a, b)
        // Comparing b before a makes the tie-break descending, so a larger lastUsed sorts first.
        return if (previousCompare != 0) previousCompare else compareValues(b.lastUsed, a.lastUsed)
    }
}
