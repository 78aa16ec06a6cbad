/*
 * Sends events to the backend through sonyAuthService and records a discovery submission only when
 * that call reports success.
 */
package com.garnonex.pitcrewhub.gtstats

import com.garnonex.pitcrewhub.auth.SonyAuthService

internal suspend fun registerLiveTimeTrials(
    sonyAuthService: SonyAuthService,
    toRegister: List<BackendEventDto>
) {
    val ok = sonyAuthService.registerBackendEvents(toRegister)
    if (ok) EventDiscoveryService.recordDiscoverySubmitted()
}
