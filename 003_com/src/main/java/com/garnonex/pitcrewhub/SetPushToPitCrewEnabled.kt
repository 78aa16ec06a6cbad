/*
 * Persists the push-to-pit-crew toggle by handing it straight to SettingsManager.
 */
package com.garnonex.pitcrewhub

internal suspend fun setPushToPitCrewEnabled(enabled: Boolean) {
    SettingsManager.savePushToPitCrewEnabled(enabled)
}
