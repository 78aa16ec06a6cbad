/*
 * Builds time trial specs for the events that are running now. It syncs car details if needed,
 * fetches an event folder through the auth service, and keeps events whose begin and end seconds
 * enclose the current time. It then maps each of those events to a TimeTrialSpec of display text.
 * Leaderboards already in the passed state carry over by id or board id; the state is only read
 * here, and the caller stores the result.
 */
package com.garnonex.pitcrewhub.gtstats

import androidx.compose.runtime.MutableState
import com.garnonex.pitcrewhub.auth.SonyAuthService
import com.garnonex.pitcrewhub.data.getAppDatabase
import com.garnonex.pitcrewhub.getCurrentTimeMillis
import com.garnonex.pitcrewhub.telemetry.view.CarDetailsSyncService

suspend fun loadUpdatedTimeTrials(
    sonyAuthService: SonyAuthService,
    timeTrials: MutableState<List<TimeTrialSpec>>
): List<TimeTrialSpec> {
    CarDetailsSyncService.syncIfNeeded()
    val carInfoDao = getAppDatabase().carInfoDao()

    val inlineEvents = sonyAuthService.fetchEventFolder(249, 6)
    // A null or empty fetch returns an empty list at once.
    if (inlineEvents.isNullOrEmpty()) return emptyList()

    // Event dates are in seconds, so 1700000000123 ms becomes 1700000000.
    val nowSecs = getCurrentTimeMillis() / 1000L
    val activeEvents = inlineEvents.filter { event ->
        val beginDate = event.parameters?.event?.begin_date ?: 0L
        // Both bounds are inclusive, and a missing end date defaults to 0, which drops the event.
        val endDate = event.parameters?.event?.end_date ?: 0L
        beginDate <= nowSecs && nowSecs <= endDate
    }

    if (activeEvents.isEmpty()) return emptyList()

    // The index counts active events only, so numbered titles and fallback ids follow the filtered
    // order.
    return activeEvents.mapIndexed { index, event ->
        val params = event.parameters
        val eventData = params?.event
        val onlineData = params?.online
        val boardId = onlineData?.ranking_id ?: ""
        val titleKey = eventData?.event_title_key ?: ""
        
        // The generic title key 'OnlineTA_General_Title' is replaced by a numbered challenge title.
        val formattedTitle = if (titleKey.isNotBlank()) {
            if (titleKey == "OnlineTA_General_Title") {
                "Time Trial Challenge #${index + 1}"
            } else {
                titleKey
            }
        } else {
            "Time Trial Challenge"
        }

        val trackCode = params?.track?.course_code ?: 0
        val trackName = if (trackCode > 0) {
            CourseRepository.getCourseName(trackCode)
        } else {
            eventData?.track_name?.takeIf { it.isNotBlank() } ?: "Active Event Course"
        }

        val compounds = params?.regulation?.compounds ?: emptyList()
        val carSelection = params?.regulation?.tire ?: ""
        // A tire of "Sports" with compounds A and B gives "Sports (A, B)".
        val tiresAllowed = if (compounds.isNotEmpty()) {
            "$carSelection (${compounds.joinToString(", ")})"
        } else if (carSelection.isNotBlank()) {
            "$carSelection"
        } else {
            "No restrictions"
        }

        val bopRaw = params?.regulation?.use_balance_of_power ?: false
        val bopStr = if (bopRaw) "Enabled" else "Disabled"

        val carRestrictionStr = eventData?.car_restriction?.takeIf { it.isNotBlank() }
            ?: "Specified Event Vehicle"
        val categoryStr = eventData?.category?.takeIf { it.isNotBlank() }
            ?: "Lap Time Challenge"

        // Format dynamic remaining time details
        val endDateSec = eventData?.end_date ?: 0L
        val diff = endDateSec - nowSecs
        val expiryStr = when {
            // Integer division truncates, so 200000 s gives 2 days and exactly 86400 s gives 24
            // hours, while 3600 s or less, past end dates included, gives "Expires soon".
            diff > 86400L -> "Expires in ${diff / 86400} days"
            diff > 3600L -> "Expires in ${diff / 3600} hours"
            else -> "Expires soon"
        }

        // Keep the leaderboard of an already known spec with the same id or board id
        val specIdFallback = boardId.takeIf { it.isNotBlank() } ?: "active_tt_$index"
        // A blank board id yields ids like "active_tt_0"; the first matching spec supplies the
        // leaderboard, and without a match it starts empty.
        val prevSpec = timeTrials.value.firstOrNull { it.id == specIdFallback || it.boardId == specIdFallback }
        val prevLeaderboard = prevSpec?.leaderboard ?: emptyList()

        // Arguments are positional, so their order must match the TimeTrialSpec constructor.
        TimeTrialSpec(
            specIdFallback,
            formattedTitle,
            categoryStr,
            carRestrictionStr,
            trackName,
            "Top 3% Target",
            "Top 5% Target",
            "Top 10% Target",
            expiryStr,
            boardId,
            prevLeaderboard,
            tiresAllowed,
            bopStr,
            endDateSec
        )
    }
}
