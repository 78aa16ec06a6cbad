/*
 * Closed set of download outcomes: a string payload, a lap that is not available, or an error
 * message.
 */
package com.garnonex.pitcrewhub.telemetry.api

sealed interface DownloadResult {

    data class Success(
        val payload: String
    ) : DownloadResult

    /**
     * Singleton case with no data.
     */
    data object LapNotAvailable : DownloadResult

    data class Error(
        val message: String
    ) : DownloadResult
}
