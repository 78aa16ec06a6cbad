/*
 * Turns daily race and time trial specs into BackendEventDto records, and reads epoch seconds back
 * from a DTO's string timestamps to decide expiry. Both converters pull the event id out of
 * boardId with the same two regexes and make sure it begins with "10". A daily race works out its
 * future and active flags against the current clock. It falls back to the passed or stored
 * isFuture flag only when the seconds settle nothing.
 */
package com.garnonex.pitcrewhub.gtstats

import com.garnonex.pitcrewhub.getCurrentTimeMillis

// -----------------------------------------------------------------------
// Date → epoch-seconds helpers
// -----------------------------------------------------------------------

val BackendEventDto.startEpochSeconds: Long
    get() = startTime?.let { parseDateToEpochSeconds(it) } ?: 0L

/**
 * Yields 0L when endTime is null, and isExpired reads 0 as "no known end".
 */
val BackendEventDto.endEpochSeconds: Long
    get() = endTime?.let { parseDateToEpochSeconds(it) } ?: 0L

/** True when the event's end_time is in the past. */
fun BackendEventDto.isExpired(nowSeconds: Long = getCurrentTimeMillis() / 1000): Boolean {
    val end = endEpochSeconds
    // An event with no known end is never expired; an end equal to now already counts as expired.
    return end > 0 && end <= nowSeconds
}

/** True when the event's end_time is in the past (alias of isExpired). */
fun BackendEventDto.hasEnded(nowSeconds: Long = getCurrentTimeMillis() / 1000): Boolean =
    isExpired(nowSeconds)

// -----------------------------------------------------------------------
// DailyRaceSpec → BackendEventDto
// -----------------------------------------------------------------------

fun DailyRaceSpec.toBackendEventDto(isFutureEvent: Boolean? = null): BackendEventDto {
    // Extract the event id from boardId, falling back to the whole boardId
    val extractedId = Regex("""p_rt_10(\d+)_""").find(boardId)?.groupValues?.getOrNull(1)
        ?: Regex("""10(\d{5})""").find(boardId)?.groupValues?.getOrNull(0)
        ?: boardId
    // Example: boardId "p_rt_1012345_x" matches group "12345", which becomes "1012345"; the second
    // regex's whole match already starts with "10".
    val eventId = if (extractedId.startsWith("10")) extractedId else "10$extractedId"

    // Derive race_type from the spec title letter (A, B, C …)
    val driverLetter = title.removePrefix("Daily Race ").trim()
    // "Daily Race B" gives "DAILY_B"; a title without that prefix is used whole, trimmed.
    val raceType = "DAILY_$driverLetter"

    // "2x" gives 2; a non-integer such as "1.5x" falls back to 1.
    val fuelMuli = fuelMultiplier.removeSuffix("x").toIntOrNull() ?: 1
    val tireMuli = tyreMultiplier.removeSuffix("x").toIntOrNull() ?: 1
    
    // Dynamically compute state from seconds if available
    val nowSec = getCurrentTimeMillis() / 1000
    val computedIsFuture = when {
        // Already started and either open-ended or not yet over, so not future.
        startSeconds in 1..nowSec && (endSeconds <= 0 || nowSec < endSeconds) -> false
        startSeconds > nowSec -> true
        else -> isFutureEvent ?: isFuture
    }
    val computedIsActive = when {
        computedIsFuture -> false
        // Example: start 100, end 200, now 250 makes the event inactive even when the fallback
        // said not future.
        endSeconds in 1..nowSec -> false
        startSeconds in 1..nowSec -> true
        else -> if (isFutureEvent != null) !isFutureEvent else !isFuture
    }

    return BackendEventDto(
        eventId        = eventId,
        eventType      = raceType,
        boardId        = boardId,
        trackName      = trackName,
        carClass       = category,
        bopEnabled     = bop,
        fuelRate       = fuelMuli,
        tireRate       = tireMuli,
        tyres          = requiredTyres,
        laps           = laps,
        isActive       = computedIsActive,
        isFuture       = computedIsFuture,
        startTime      = if (startSeconds > 0) startSeconds.toString() else null,
        endTime        = if (endSeconds > 0) endSeconds.toString() else null
    )
}

// -----------------------------------------------------------------------
// TimeTrialSpec → BackendEventDto
// -----------------------------------------------------------------------

fun TimeTrialSpec.toBackendEventDto(): BackendEventDto {
    // Extract the event id from boardId, falling back to the whole boardId
    val extractedId = Regex("""p_rt_10(\d+)_""").find(boardId)?.groupValues?.getOrNull(1)
        ?: Regex("""10(\d{5})""").find(boardId)?.groupValues?.getOrNull(0)
        ?: boardId
    val eventId = if (extractedId.startsWith("10")) extractedId else "10$extractedId"

    // Time trials are always marked active and never future; their end comes from expirySeconds.
    return BackendEventDto(
        eventId        = eventId,
        eventType      = "TIME_TRIAL",
        boardId        = boardId,
        trackName      = trackName,
        carClass       = category,
        carName        = carRestriction,
        bopEnabled     = bop.equals("Enabled", ignoreCase = true),
        tyres          = tiresAllowed,
        isActive       = true,
        isFuture       = false,
        startTime      = if (startSeconds > 0) startSeconds.toString() else null,
        endTime        = if (expirySeconds > 0) expirySeconds.toString() else null
    )
}
