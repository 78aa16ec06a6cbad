/*
 * Extension helpers turn daily race and time trial specs into BackendEventDto values, and read an
 * event's times back as epoch seconds. The conversions store start and end seconds as decimal
 * strings, or null when they are not positive. The epoch getters pass those strings to
 * parseDateToEpochSeconds and yield 0 when a time is missing.
 */
package com.garnonex.pitcrewhub.gtstats

import com.garnonex.pitcrewhub.getCurrentTimeMillis

val BackendEventDto.startEpochSeconds: Long
    get() = startTime?.let { parseDateToEpochSeconds(it) } ?: 0L

val BackendEventDto.endEpochSeconds: Long
    get() = endTime?.let { parseDateToEpochSeconds(it) } ?: 0L

/**
 * An end time of 0 means there is no end, so the event never expires. Otherwise the event expires
 * once now reaches the end, so end 1000 with now 1000 returns true.
 */
fun BackendEventDto.isExpired(nowSeconds: Long = getCurrentTimeMillis() / 1000): Boolean {
    return endEpochSeconds > 0L && endEpochSeconds <= nowSeconds
}

fun BackendEventDto.hasEnded(nowSeconds: Long = getCurrentTimeMillis() / 1000): Boolean {
    return isExpired(nowSeconds)
}


/**
 * isFutureEvent sets isFutureEvent and its negation sets isPastEvent, so exactly one of the two is
 * true.
 */
fun DailyRaceSpec.toBackendEventDto(isFutureEvent: Boolean = false): BackendEventDto {
    // Prefer the number inside "p_rt_10<n>_", then any "10" followed by five digits, else the raw board id
    val extractedId = Regex("p_rt_10(\\d+)_").find(boardId)?.groupValues?.getOrNull(1)
        ?: Regex("10(\\d{5})").find(boardId)?.groupValues?.getOrNull(0)
        ?: boardId

    // For boardId "p_rt_1012_a", the extracted id is "12" and the id becomes "1012". Multipliers
    // such as "2x" become 2, while "1.5x" fails toIntOrNull and falls back to 1.
    return BackendEventDto(
        id = if (extractedId.startsWith("10")) extractedId else "10$extractedId",
        type = "DAILY_${title.removePrefix("Daily Race ").trim()}",
        boardId = this.boardId,
        track = this.trackName,
        category = this.category,
        bop = this.bop,
        fuelMultiplier = this.fuelMultiplier.removeSuffix("x").toIntOrNull() ?: 1,
        tireMultiplier = this.tyreMultiplier.removeSuffix("x").toIntOrNull() ?: 1,
        laps = this.laps,
        tiresAllowed = this.requiredTyres,
        isPastEvent = !isFutureEvent,
        isFutureEvent = isFutureEvent,
        startTime = if (this.startSeconds > 0L) this.startSeconds.toString() else null,
        endTime = if (this.endSeconds > 0L) this.endSeconds.toString() else null
    )
}

fun TimeTrialSpec.toBackendEventDto(): BackendEventDto {
    // Prefer the number inside "p_rt_10<n>_", then any "10" followed by five digits, else the raw board id
    val extractedId = Regex("p_rt_10(\\d+)_").find(boardId)?.groupValues?.getOrNull(1)
        ?: Regex("10(\\d{5})").find(boardId)?.groupValues?.getOrNull(0)
        ?: boardId

    // bop becomes true only when the text is "Enabled", in any letter case.
    return BackendEventDto(
        id = if (extractedId.startsWith("10")) extractedId else "10$extractedId",
        type = "TIME_TRIAL",
        boardId = this.boardId,
        track = this.trackName,
        carType = this.carRestriction,
        category = this.category,
        bop = bop.equals("Enabled", ignoreCase = true),
        tiresAllowed = this.tiresAllowed,
        isPastEvent = true,
        isFutureEvent = false,
        startTime = if (this.startSeconds > 0L) this.startSeconds.toString() else null,
        endTime = if (this.expirySeconds > 0L) this.expirySeconds.toString() else null
    )
}
