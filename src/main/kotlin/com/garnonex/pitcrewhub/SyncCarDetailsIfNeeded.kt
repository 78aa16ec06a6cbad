/*
 * Passes car detail syncing straight to CarDetailsSyncService.syncIfNeeded.
 */
package com.garnonex.pitcrewhub

import com.garnonex.pitcrewhub.telemetry.view.CarDetailsSyncService

private suspend fun syncCarDetailsIfNeeded() {
    CarDetailsSyncService.syncIfNeeded()
}
