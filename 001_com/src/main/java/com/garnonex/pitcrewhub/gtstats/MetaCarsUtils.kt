/*
 * Keeps the first three cars of a count-sorted list, plus the fourth and fifth only when tied with
 * third.
 */
package com.garnonex.pitcrewhub.gtstats

fun selectTopMetaCars(sortedCars: List<MetaCarUsage>): List<MetaCarUsage> {
    if (sortedCars.size <= 3) return sortedCars
    val bronzeCount = sortedCars[2].count
    return sortedCars.take(5).filterIndexed { i, car ->
        i < 3 || car.count == bronzeCount
    }
}
