/*
 * Looks up one event ID's parameter JSON through the auth service and returns the ID and JSON only
 * if it is a daily race.
 */
package com.garnonex.pitcrewhub.gtstats

import com.garnonex.pitcrewhub.auth.SonyAuthService
import kotlinx.serialization.json.JsonObject

class DailyRaceParamsFetcher(
    private val sonyAuthService: SonyAuthService,
    private val candId: Int,
) {
    suspend operator fun invoke(): Pair<Int, JsonObject>? {
        val json = sonyAuthService.fetchEventParameterJson(candId) ?: return null
        // A failed fetch and a non-daily-race event both give null, so callers cannot tell them
        // apart.
        return if (EventDiscoveryService.isDailyRaceParameter(json)) candId to json else null
    }
}
