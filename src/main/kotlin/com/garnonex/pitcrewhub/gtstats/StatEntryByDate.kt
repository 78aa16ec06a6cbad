/*
 * Sorts StatEntry values by their date in ascending order through compareValues.
 */
package com.garnonex.pitcrewhub.gtstats

import com.garnonex.pitcrewhub.auth.SonyAuthService

class StatEntryByDate<T> : Comparator<SonyAuthService.StatEntry> {
    override fun compare(a: SonyAuthService.StatEntry, b: SonyAuthService.StatEntry): Int =
        compareValues(a.date, b.date)
}
