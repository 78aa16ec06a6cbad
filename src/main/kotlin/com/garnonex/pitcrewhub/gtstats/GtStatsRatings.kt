package com.garnonex.pitcrewhub.gtstats

import com.garnonex.pitcrewhub.auth.SonyAuthService
import com.garnonex.pitcrewhub.telemetry.view.calculatePreciseDrValue
import com.garnonex.pitcrewhub.telemetry.view.mapDrLevelFromInt

/** DR points from the class and the share of the class reached. */
fun calculatePreciseDr(driverRating: Int, drPointRatio: Float): Int = calculatePreciseDrValue(driverRating, drPointRatio)

/** The DR class letter of a rating (1 = E ... 7 = S). */
fun mapDrLevel(driverRating: Int): String = mapDrLevelFromInt(driverRating)

/** The SR letter of a sportsmanship rating (1 = E ... 6 = S). */
fun mapSrLevel(sportsmanshipRating: Int): String = when (sportsmanshipRating) {
    1 -> "E"
    2 -> "D"
    3 -> "C"
    4 -> "B"
    5 -> "A"
    6 -> "S"
    else -> "E"
}

/**
 * The DR points gained since the day began (the second value is true) or, without a reading of
 * today, since the last earlier reading; null without any earlier reading. Dates are yyyy-MM-dd.
 */
fun computeDailyDrChange(
    history: List<SonyAuthService.StatEntry>,
    todayDateStr: String,
    currentPrecise: Int
): Pair<Int?, Boolean> {
    val todayFirst = history.firstOrNull { it.date == todayDateStr }
    val reference = todayFirst ?: history.lastOrNull { it.date < todayDateStr } ?: return null to false
    return (currentPrecise - calculatePreciseDr(reference.driver_rating, reference.dr_point_ratio)) to (todayFirst != null)
}
