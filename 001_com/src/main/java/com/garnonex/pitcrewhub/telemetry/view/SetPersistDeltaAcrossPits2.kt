/*
 * Forwards the enabled flag unchanged to SettingsManager's persist-delta-across-pits setting.
 */
package com.garnonex.pitcrewhub.telemetry.view

import com.garnonex.pitcrewhub.SettingsManager

private suspend fun setPersistDeltaAcrossPits(enabled: Boolean) {
    SettingsManager.savePersistDeltaAcrossPits(enabled)
}
