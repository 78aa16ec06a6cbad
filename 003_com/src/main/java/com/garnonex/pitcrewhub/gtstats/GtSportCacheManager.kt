package com.garnonex.pitcrewhub.gtstats

import com.garnonex.pitcrewhub.getCurrentTimeMillis
import com.garnonex.pitcrewhub.parseIsoDateTimeToEpochMillisOrNull

private val VALID_DAILY_RACE_TITLES = setOf("Daily Race A", "Daily Race B", "Daily Race C")

public fun parseDateToEpochSeconds(dateStr: String?): Long {
    // Zero means unknown, so callers only trust results above zero.
    if (dateStr.isNullOrBlank()) return 0L
    val trimmed = dateStr.trim()
    trimmed.toLongOrNull()?.let {
        if (it <= 0L) return@parseDateToEpochSeconds 0L
        // Values above 10_000_000_000 are read as milliseconds, e.g. 1_700_000_000_000 becomes
        // 1_700_000_000.
        return@parseDateToEpochSeconds if (it > 10_000_000_000L) it / 1000L else it
    }
    val normalized =
        if (trimmed.matches(Regex("^\\d{4}-\\d{2}-\\d{2}$"))) "${trimmed}T23:59:59Z" else trimmed
    val parsed = parseIsoDateTimeToEpochMillisOrNull(normalized)
    return if (parsed != null && parsed > 0L) parsed / 1000L else 0L
}

/** Extracts the numeric event ID from a board/race ID, e.g. "p_rt_1015116_31" → 15116. */
public fun extractDailyRaceNumericId(race: DailyRaceSpec): Int? {
    for (src in listOf(race.boardId, race.id)) {
        val t = src.trim()
        if (t.isBlank()) continue
        Regex("p_rt_10(\\d+)_").find(t)?.groupValues?.getOrNull(1)?.toIntOrNull()?.let { return it }
        // This fallback takes the five digits after the first "10" anywhere in the string.
        Regex("10(\\d{5})").find(t)?.groupValues?.getOrNull(1)?.toIntOrNull()?.let { return it }
        // A plain integer above 1_000_000 keeps its last six digits, e.g. 1015116 becomes 15116.
        t.toIntOrNull()?.let { v -> if (v > 0) return if (v > 1_000_000) v % 1_000_000 else v }
    }
    return null
}

public fun sanitizeFutureDailyRaces(
    futureCandidates: List<DailyRaceSpec>,
    referenceRaces: List<DailyRaceSpec>,
    nowSeconds: Long = getCurrentTimeMillis() / 1000L,
): List<DailyRaceSpec> {
    if (futureCandidates.isEmpty()) return emptyList()
    // This is null when no reference race has an ID, which turns off every ID comparison below.
    val maxRefNumericId = referenceRaces.mapNotNull { extractDailyRaceNumericId(it) }.maxOrNull()
    val maxRefStartSeconds = referenceRaces.map { it.startSeconds }.filter { it > 0L }.maxOrNull() ?: 0L
    val refIds = referenceRaces.flatMap { listOf(it.id.trim(), it.boardId.trim()) }.filter { it.isNotBlank() }.toSet()

    val validFuture = futureCandidates
        .filter { race ->
            val normalizedTitle = race.title.trim()
            if (normalizedTitle !in VALID_DAILY_RACE_TITLES) return@filter false
            if (race.id.trim() in refIds || (race.boardId.isNotBlank() && race.boardId.trim() in refIds)) return@filter false
            if (isDailyRaceExpired(race, nowSeconds)) return@filter false
            if (race.startSeconds > 0L) {
                if (race.startSeconds <= nowSeconds) return@filter false
                if (maxRefStartSeconds > 0L && race.startSeconds <= maxRefStartSeconds) return@filter false
            }
            val candNumericId = extractDailyRaceNumericId(race)
            if (candNumericId != null && maxRefNumericId != null && candNumericId <= maxRefNumericId) return@filter false
            val rangeStartSec = if (race.dateRange.contains(" to ")) {
                val startPart = race.dateRange.substringBefore(" to ").trim()
                // A bare start date becomes 08:00 UTC, which also stops the end-of-day rule from
                // applying.
                val normalizedStart = if (startPart.matches(Regex("^\\d{4}-\\d{2}-\\d{2}$"))) "${startPart}T08:00:00Z" else startPart
                parseDateToEpochSeconds(normalizedStart)
            } else 0L
            if (rangeStartSec > 0L && maxRefStartSeconds > 0L && rangeStartSec <= maxRefStartSeconds) return@filter false
            val hasFutureTimestamp = race.startSeconds > nowSeconds || rangeStartSec > nowSeconds
            val hasNewerEventId = candNumericId != null && maxRefNumericId != null && candNumericId > maxRefNumericId
            // A race with no future time and no newer ID than the references is dropped.
            hasFutureTimestamp || hasNewerEventId
        }

    // This keeps one race per title: the earliest future start, or else the highest ID. At most
    // three are kept, sorted by title.
    return validFuture
        .groupBy { it.title.trim() }
        .mapValues { (_, list) ->
            val withFutureStart = list.filter { it.startSeconds > nowSeconds }
            if (withFutureStart.isNotEmpty()) {
                withFutureStart.minByOrNull { it.startSeconds }!!
            } else {
                list.maxByOrNull { extractDailyRaceNumericId(it) ?: 0 } ?: list.first()
            }
        }
        .values
        .map { it.copy(title = it.title.trim(), isUpcoming = true) }
        .sortedBy { it.title }
        .take(3)
}

public fun isDailyRaceExpired(race: DailyRaceSpec, nowSeconds: Long = getCurrentTimeMillis() / 1000L): Boolean {
    if (race.endSeconds > 0L && race.endSeconds <= nowSeconds) return true
    if (race.dateRange.isNotBlank()) {
        // Without " to ", the whole range is read as the end date.
        val endPart = if (race.dateRange.contains(" to ")) {
            race.dateRange.substringAfter(" to ").trim()
        } else {
            race.dateRange.trim()
        }
        val endSec = parseDateToEpochSeconds(endPart)
        if (endSec > 0L && endSec <= nowSeconds) return true
    }
    return false
}

public fun isTimeTrialExpired(tt: TimeTrialSpec, nowSeconds: Long = getCurrentTimeMillis() / 1000L): Boolean {
    if (tt.expirySeconds > 0L && tt.expirySeconds <= nowSeconds) return true
    val lowerExpiry = tt.expiryDate.lowercase().trim()
    // These status words count as expired before any date is parsed.
    if (lowerExpiry.contains("expired") || lowerExpiry.contains("finished") || lowerExpiry.contains("ended")) return true
    val parsedExpiry = parseDateToEpochSeconds(tt.expiryDate)
    if (parsedExpiry > 0L && parsedExpiry <= nowSeconds) return true
    return false
}
