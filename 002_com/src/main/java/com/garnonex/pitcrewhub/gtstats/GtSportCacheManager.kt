/*
 * Converts date text to epoch seconds and decides whether daily races and time trials have ended
 * relative to a given now. Both expiry checks trust an explicit seconds field first, then fall
 * back to parsing text through parseDateToEpochSeconds, which returns 0 for anything unparseable,
 * so 0 means unknown and never counts as expired.
 */
package com.garnonex.pitcrewhub.gtstats

import com.garnonex.pitcrewhub.currentTimeMillis
import com.garnonex.pitcrewhub.parseIsoDateTimeToEpochMillisOrNull

fun parseDateToEpochSeconds(dateStr: String?): Long {
    if (dateStr.isNullOrBlank()) return 0L
    val cleaned = dateStr.trim()
    val asLong = cleaned.toLongOrNull()
    if (asLong != null) {
        // Numbers this large are taken to be milliseconds
        return if (asLong > 10_000_000_000L) asLong / 1000L else asLong
    }
    val millis = parseIsoDateTimeToEpochMillisOrNull(cleaned) ?: return 0L
    // A parsed time at or before the epoch is also reported as 0, so it counts as unknown.
    return if (millis > 0L) millis / 1000L else 0L
}

fun isDailyRaceExpired(race: DailyRaceSpec, nowSeconds: Long = currentTimeMillis / 1000L): Boolean {
    if (race.endSeconds > 0L && race.endSeconds <= nowSeconds) return true
    if (race.dateRange.isNotBlank()) {
        // A range such as "X to Y" is reduced to Y; text without " to " is parsed whole.
        val endPart = if (race.dateRange.contains(" to ")) race.dateRange.substringAfter(" to ").trim() else race.dateRange.trim()
        val endSec = parseDateToEpochSeconds(endPart)
        if (endSec > 0L && endSec <= nowSeconds) return true
    }
    return false
}

fun isTimeTrialExpired(tt: TimeTrialSpec, nowSeconds: Long = currentTimeMillis / 1000L): Boolean {
    if (tt.expirySeconds > 0L && tt.expirySeconds <= nowSeconds) return true
    val lowerExpiry = tt.expiryDate.lowercase().trim()
    // Status words in the expiry text count as expired even when no date can be parsed.
    if (lowerExpiry.contains("expired") || lowerExpiry.contains("finished") || lowerExpiry.contains("ended")) return true
    val parsedExpiry = parseDateToEpochSeconds(tt.expiryDate)
    return parsedExpiry > 0L && parsedExpiry <= nowSeconds
}
