package com.garnonex.pitcrewhub

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Current Perfect Tires font scale. Default 1.0.
 */
internal suspend fun readPerfectTiresFontScale(): Float =
    SettingsManager.dataStore.data.map { it[SettingsManager.PERFECT_TIRES_FONT_SCALE_KEY] ?: 1.0f }.first()
