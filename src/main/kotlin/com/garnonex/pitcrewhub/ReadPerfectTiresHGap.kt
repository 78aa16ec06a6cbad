package com.garnonex.pitcrewhub

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Current Perfect Tires horizontal gap. Default 1.0.
 */
internal suspend fun readPerfectTiresHGap(): Float =
    SettingsManager.dataStore.data.map { it[SettingsManager.PERFECT_TIRES_H_GAP_KEY] ?: 1.0f }.first()
