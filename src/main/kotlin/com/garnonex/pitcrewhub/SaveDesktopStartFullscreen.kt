/*
 * Passes the desktop start-fullscreen flag straight to SettingsManager's save call.
 */
package com.garnonex.pitcrewhub

suspend fun saveDesktopStartFullscreen(enabled: Boolean) {
    SettingsManager.saveDesktopStartFullscreen(enabled)
}
