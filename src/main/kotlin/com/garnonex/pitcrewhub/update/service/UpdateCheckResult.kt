package com.garnonex.pitcrewhub.update.service

import com.garnonex.pitcrewhub.update.model.AppVersionInfo

/**
 * Sealed type returned by [UpdateCheckerService.checkForUpdates].
 * Callers should use `when` to handle all cases exhaustively.
 */
sealed interface UpdateCheckResult {

    /** A newer version is available for the current platform. */
    data class UpdateAvailable(
        val info: AppVersionInfo,
        val isMandatory: Boolean,
        val downloadUrl: String
    ) : UpdateCheckResult

    /** The running app is at or above the latest published version. */
    data object UpToDate : UpdateCheckResult

    /** The check itself failed (network error, malformed JSON, etc.). */
    data class Error(val message: String) : UpdateCheckResult
}
