package com.garnonex.pitcrewhub.update.service

import com.garnonex.pitcrewhub.clientPlatform
import com.garnonex.pitcrewhub.httpClient
import com.garnonex.pitcrewhub.update.model.AppVersionInfo
import com.garnonex.pitcrewhub.update.model.VersionComparator

import io.ktor.client.call.body
import io.ktor.client.request.accept
import io.ktor.client.request.get
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.isSuccess

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object UpdateCheckerService {

    private val _latestVersionInfo = MutableStateFlow<AppVersionInfo?>(null)
    val latestVersionInfo: StateFlow<AppVersionInfo?> = _latestVersionInfo.asStateFlow()

    private const val VERSION_JSON_URL = "https://updates.example/version.json"

    /**
     * Fetches the version.json from the update server and publishes it to [latestVersionInfo].
     * Returns null on a non-success status or any failure.
     */
    suspend fun fetchVersionInfo(): AppVersionInfo? {
        return try {
            val response: HttpResponse = httpClient.get(VERSION_JSON_URL) {
                accept(ContentType.Application.Json)
            }

            if (!response.status.isSuccess()) return null
            val info: AppVersionInfo = response.body()
            // Published only after a success status and a successful decode. A failed fetch leaves
            // the previous value in place rather than clearing it.
            _latestVersionInfo.value = info
            info
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            println("UpdateCheckerService: Failed to check for updates: ${e.message}")
            null
        }
    }

    /**
     * Returns the latest version string for the current platform.
     */
    fun getPlatformLatestVersion(info: AppVersionInfo): String {
        return info.latestVersionFor(clientPlatform.downloadKey)
    }

    /**
     * **Main entry point.** Fetches version.json and returns a typed [UpdateCheckResult].
     */
    suspend fun checkForUpdates(currentVersion: String): UpdateCheckResult {
        return try {
            // fetchVersionInfo catches its own exceptions and returns null, so that case surfaces
            // here as Error. The outer catch covers the later steps.
            val info = fetchVersionInfo()
                ?: return UpdateCheckResult.Error("Could not retrieve version information from server.")

            val targetVersion = getPlatformLatestVersion(info)
            if (VersionComparator.isVersionNewer(targetVersion, currentVersion)) {
                // Checked only once a newer target exists. When current is at or above the target,
                // the result is UpToDate whatever minRequiredVersion says.
                val mandatory = VersionComparator.isUpdateMandatory(currentVersion, info.minRequiredVersion)
                val downloadUrl = getPlatformDownloadUrl(info)
                UpdateCheckResult.UpdateAvailable(info = info, isMandatory = mandatory, downloadUrl = downloadUrl)
            } else {
                UpdateCheckResult.UpToDate
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            UpdateCheckResult.Error(e.message ?: "Unknown error while checking for updates.")
        }
    }

    /**
     * Resolves the best download URL for the current platform, falling back to the
     * macOS URL, then the release notes URL, then the downloads page.
     */
    fun getPlatformDownloadUrl(info: AppVersionInfo): String {
        // Uses the same platform key as the version lookup. Each fallback applies only when the
        // previous value is null, e.g. a missing map key.
        return info.downloadUrls[clientPlatform.downloadKey]
            ?: info.downloadUrls["macOS"]
            ?: info.releaseNotesUrl
            ?: "https://updates.example#downloads"
    }
}
