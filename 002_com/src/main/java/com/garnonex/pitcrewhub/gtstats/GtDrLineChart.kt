/*
 * Maps a rating index from 1 to 7 to its tier's point range, its name and the names of the tiers
 * on either side, and formats point totals with comma grouping. The threshold list pairs each tier
 * from C to S with its starting points and a colour. The when-based helpers hard-code the same
 * boundaries separately, so both must be edited together. Any index outside 1 to 7 falls to each
 * helper's else branch.
 */
package com.garnonex.pitcrewhub.gtstats

import androidx.compose.ui.graphics.Color
import kotlin.Pair
import kotlin.collections.listOf
import kotlin.math.abs

// GT7 driving-rating threshold table and the helpers that map a rating to its tier boundaries,
// tier names, and a points string with thousands separators.
val GT7_DR_THRESHOLDS: List<DrThresholdInfo> = listOf(
    DrThresholdInfo("DR C", 4000, Color(0xFF38BDF8)),
    DrThresholdInfo("DR B", 10000, Color(0xFF60A5FA)),
    DrThresholdInfo("DR A", 30000, Color(0xFFF59E0B)),
    DrThresholdInfo("DR A+", 50000, Color(0xFFA855F7)),
    DrThresholdInfo("DR S", 100000, Color(0xFFEC4899))
)

/**
 * Returns the lower and upper point bounds, so 4 gives (10000, 30000). Indexes 1 and 2 share (0,
 * 4000), and unknown indexes get the rating-4 range.
 */
fun getTierBoundaries(rating: Int): Pair<Int, Int> {
    return when (rating) {
        1 -> Pair(0, 4000)      // DR E
        2 -> Pair(0, 4000)      // DR D
        3 -> Pair(4000, 10000)  // DR C
        4 -> Pair(10000, 30000) // DR B
        5 -> Pair(30000, 50000) // DR A
        6 -> Pair(50000, 100000)// DR A+
        7 -> Pair(50000, 150000)// DR S
        else -> Pair(10000, 30000)
    }
}

fun getTierName(rating: Int): String {
    return when (rating) {
        1 -> "DR E"
        2 -> "DR D"
        3 -> "DR C"
        4 -> "DR B"
        5 -> "DR A"
        6 -> "DR A+"
        7 -> "DR S"
        else -> "DR"
    }
}

/**
 * Rating 7 and unknown indexes report "Max Rank".
 */
fun getNextTierName(rating: Int): String {
    return when (rating) {
        1 -> "DR D"
        2 -> "DR C"
        3 -> "DR B"
        4 -> "DR A"
        5 -> "DR A+"
        6 -> "DR S"
        else -> "Max Rank"
    }
}

/**
 * Rating 1 and unknown indexes also give "DR E", since no tier lies below it.
 */
fun getPrevTierName(rating: Int): String {
    return when (rating) {
        2 -> "DR E"
        3 -> "DR D"
        4 -> "DR C"
        5 -> "DR B"
        6 -> "DR A"
        7 -> "DR A+"
        else -> "DR E"
    }
}

/**
 * The sign is split off first, so only the digits are grouped and the minus sign is added back at
 * the end.
 */
fun formatPointsNumber(value: Int): String {
    val isNegative = value < 0
    val absoluteValue = abs(value)
    val dummyString = absoluteValue.toString()
    val sb = StringBuilder()
    var count = 0
    // Walk the digits from the right, inserting a comma after every third one
    for (i in dummyString.length - 1 downTo 0) {
        sb.append(dummyString[i])
        count++
        if (count % 3 == 0 && i > 0) {
            sb.append(',')
        }
    }
    val formatted = sb.reverse().toString()
    return if (isNegative) "-$formatted" else formatted
}
