package com.garnonex.pitcrewhub.gtstats

import com.garnonex.pitcrewhub.getCurrentTimeMillis
import com.garnonex.pitcrewhub.auth.SonyAuthService
import com.garnonex.pitcrewhub.data.appDatabase
import com.garnonex.pitcrewhub.telemetry.view.CarDetailsSyncService

/**
 * Syncs car details, fetches the time trial event folder and maps the events that are
 * running right now to [TimeTrialSpec] entries (title, track, tires, BOP, car and expiry).
 */
suspend fun updatedTimeTrials(sonyAuthService: SonyAuthService): List<TimeTrialSpec> {
  // Make sure car details are synced before building the specs
  CarDetailsSyncService.syncIfNeeded()

  val carLibrary = appDatabase.carInfoDao()
  val liveEvents = sonyAuthService.fetchEventFolder(249, 6) ?: return emptyList<TimeTrialSpec>()
  if (liveEvents.isEmpty()) return emptyList()

  // Current timestamp in seconds since epoch
  val currentTimeSec = getCurrentTimeMillis() / 1000

  // Keep only the events that are running right now
  val activeEvents = liveEvents.filter { item ->
    val start = item.parameters?.event?.begin_date ?: 0L
    val end = item.parameters?.event?.end_date ?: 0L
    // The range is inclusive at both ends. A missing end date becomes 0, so that event never
    // counts as active; a missing begin date alone does not exclude it.
    currentTimeSec in start..end
  }

  if (activeEvents.isEmpty()) {
    return emptyList()
  }

  // The index counts active events only, so numbered titles and fallback ids change whenever the
  // active set changes.
  return activeEvents.mapIndexed { index, item ->
    // Extract parameters
    val event = item.parameters?.event
    val online = item.parameters?.online
    val rankingId = online?.ranking_id ?: ""

    // Title from the event title key; the generic key gets a numbered title
    val eventTitleKey = event?.event_title_key ?: ""
    val dynamicTitle = if (eventTitleKey.isNotBlank()) {
      if (eventTitleKey == "OnlineTA_General_Title") {
        "Time Trial Challenge #${index + 1}"
      } else {
        eventTitleKey
      }
    } else {
      "Time Trial Challenge"
    }

    // Resolve the track name from the course code, else from the event's track name
    val courseCode = item.parameters?.track?.course_code ?: 0
    // A course code of zero or below counts as absent.
    val trackName = if (courseCode > 0) {
      CourseRepository.getCourseName(courseCode)
    } else {
      event?.track_name?.takeIf { it.isNotBlank() } ?: "Active Event Course"
    }

    // Resolve tire restrictions and BOP statuses
    val regulation = item.parameters?.regulation
    val compoundsList = regulation?.compounds ?: emptyList()
    val tireType = regulation?.tire ?: ""
    val tiresFormatted = if (compoundsList.isNotEmpty()) {
      "$tireType (${compoundsList.joinToString(", ")})"
    } else if (tireType.isNotBlank()) {
      tireType
    } else {
      "No restrictions"
    }
    val bopEnabled = regulation?.use_balance_of_power ?: false
    val bopDisplay = if (bopEnabled) "Enabled" else "Disabled"

    // Format restricted car class properties
    val carRestrictionRaw = event?.car_restriction?.takeIf { it.isNotBlank() }
    val carRestrictionDisplay = carRestrictionRaw ?: "Specified Event Vehicle"

    // Format race type category labels
    val catRaw = event?.category?.takeIf { it.isNotBlank() }
    val catDisplay = catRaw ?: "Lap Time Challenge"

    // Time remaining until the event ends
    val endDate = event?.end_date ?: 0L
    val remainingSecs = endDate - currentTimeSec
    // Both limits are strict and division truncates: 90000 s gives "Expires in 1 days", exactly
    // 86400 s gives "24 hours", and 3600 s or less (including an already passed end) gives
    // "Expires soon".
    val remainingDisplay = if (remainingSecs > 86400) {
      "Expires in ${remainingSecs / 86400} days"
    } else if (remainingSecs > 3600) {
      "Expires in ${remainingSecs / 3600} hours"
    } else {
      "Expires soon"
    }

    // The id falls back to a positional value when the ranking id is blank, but
    // onlineQualRankingId keeps the blank value.
    TimeTrialSpec(
      id = rankingId.takeIf { it.isNotBlank() } ?: "active_tt_$index",
      title = dynamicTitle,
      raceType = catDisplay,
      category = carRestrictionDisplay,
      trackName = trackName,
      tier3TimeStub = "Top 3% Target",
      tier5TimeStub = "Top 5% Target",
      tier10TimeStub = "Top 10% Target",
      monthLimit = remainingDisplay,
      onlineQualRankingId = rankingId,
      linkedCars = emptyList(),
      tiresAllowed = tiresFormatted,
      bopLimit = bopDisplay
    )
  }
}
