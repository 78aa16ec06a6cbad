package com.garnonex.pitcrewhub.gtstats

import com.garnonex.pitcrewhub.getFormattedDateString

// The game's weekly schedule: a time trial opens each Monday 00:00 UTC, counted from this Monday, and
// its week's daily races open four days later. Each week takes ten event ids from 10001 on: the
// time trial's, then daily races A, B and C.
private const val ROTATION_EPOCH_SECONDS = 1_704_067_200L // 2024-01-01T00:00:00Z
private const val WEEK_SECONDS = 604_800L
private const val DAILY_OFFSET_SECONDS = 4 * 86_400L
private const val FIRST_EVENT_ID = 10_001
private const val EVENT_IDS_PER_WEEK = 10

/** True when a playlist beginning at beginSec (epoch seconds) is a week's daily races. */
fun isDailyRacesPlaylist(beginSec: Long): Boolean =
    beginSec >= ROTATION_EPOCH_SECONDS + DAILY_OFFSET_SECONDS &&
        (beginSec - ROTATION_EPOCH_SECONDS - DAILY_OFFSET_SECONDS) % WEEK_SECONDS == 0L

/** The event id of daily race A in the playlist beginning at beginSec. */
fun calculateBaselineEventId(beginSec: Long): Int {
    val week = (beginSec - ROTATION_EPOCH_SECONDS - DAILY_OFFSET_SECONDS) / WEEK_SECONDS
    return FIRST_EVENT_ID + (week * EVENT_IDS_PER_WEEK).toInt() + 1
}

/** "yyyy-MM-dd to yyyy-MM-dd" from epoch seconds, as isDailyRaceExpired reads it. */
fun getDateRangeString(startSec: Long, endSec: Long): String =
    "${getFormattedDateString(startSec * 1000L)} to ${getFormattedDateString(endSec * 1000L)}"
