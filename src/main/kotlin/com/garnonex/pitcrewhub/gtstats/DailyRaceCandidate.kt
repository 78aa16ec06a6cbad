/*
 * Fetches one event's parameters by id and returns the id paired with them only when they classify
 * as a daily race, otherwise null.
 */
package com.garnonex.pitcrewhub.gtstats

import com.garnonex.pitcrewhub.auth.SonyAuthService
import kotlinx.serialization.json.JsonObject

internal suspend fun fetchDailyRaceCandidate(
    sonyAuthService: SonyAuthService,
    candId: Int
): Pair<Int, JsonObject>? {
    // A null fetch result gives null, the same as a non-daily event.
    val params = sonyAuthService.fetchEventParameterJson(candId) ?: return null
    return if (EventDiscoveryService.isDailyRaceParameter(params)) Pair(candId, params) else null
}
