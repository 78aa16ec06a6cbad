package com.garnonex.pitcrewhub.update.model

import kotlinx.serialization.Serializable

/**
 * Only latestVersion is required when decoding; every other field falls back to its default when
 * missing from the input.
 */
@Serializable
data class AppVersionInfo(
    val latestVersion: String,
    val latestVersions: Map<String, String> = emptyMap(),
    val minRequiredVersion: String? = null,
    val releaseDate: String? = null,
    val title: String? = null,
    val releaseNotesUrl: String? = null,
    val highlights: List<String> = emptyList(),
    val downloadUrls: Map<String, String> = emptyMap()
) {
    // Falls back to the global latest version when the platform has no non-blank entry.
    fun latestVersionFor(platformKey: String): String =
        latestVersions[platformKey]?.takeIf { it.isNotBlank() } ?: latestVersion
}
