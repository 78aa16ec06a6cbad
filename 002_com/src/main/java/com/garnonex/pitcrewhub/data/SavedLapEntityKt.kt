@file:JvmName("SavedLapEntityKt")

package com.garnonex.pitcrewhub.data

import com.garnonex.pitcrewhub.telemetry.model.GtPatchHistoryManager

// Falls back to the patch that was live when the lap was recorded.
val SavedLapEntity.displayPatchVersion: String
    get() = patchVersion ?: GtPatchHistoryManager.resolvePatchForTimestamp(date)
