package com.garnonex.pitcrewhub

import com.garnonex.pitcrewhub.telemetry.view.CarDetailsSyncService

/**
 * Syncs car details if a sync is needed.
 */
internal suspend fun syncCarDetails() {
    // Whether a sync is actually needed is decided by the service, not here.
    CarDetailsSyncService.syncIfNeeded()
}
