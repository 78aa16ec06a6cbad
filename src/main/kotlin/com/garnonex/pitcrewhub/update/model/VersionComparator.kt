package com.garnonex.pitcrewhub.update.model

/**
 * Pure utility that compares two semantic version strings without any external dependency.
 *
 * Supports:
 *  - Plain numeric versions:     "1.2.3", "1.2.10"
 *  - Versions with a leading v:  "v1.2.3"
 *  - Versions with suffixes:     "1.2.3.1" (build number), "1.2-beta" (ignored)
 *
 * Comparison is done segment-by-segment from left to right using integer comparison,
 * so "1.2.10" > "1.2.9".
 */
object VersionComparator {

    /**
     * Strips a leading "v", drops anything after a space or dash, splits on dots,
     * and converts each token to an Int. Non-numeric tokens are silently ignored.
     */
    fun parseVersion(version: String): List<Int> =
        version
            .trim()
            .removePrefix("v")
            .substringBefore(" ") // discard anything after a space (e.g. "1.0.0 (build 5)")
            .substringBefore("-") // drop pre-release suffixes (e.g. "1.2.3-beta")
            .split(".")
            .mapNotNull { it.toIntOrNull() }

    /**
     * Returns `true` when [latest] is strictly newer than [current].
     *
     * Examples:
     *  - isVersionNewer("1.0.1", "1.0.0") → true
     *  - isVersionNewer("1.0.0", "1.0.0") → false
     *  - isVersionNewer("v2.0.0", "1.9.9") → true
     *  - isVersionNewer("1.0.10", "1.0.9") → true  (integer comparison, not string)
     */
    fun isVersionNewer(latest: String, current: String): Boolean {
        val latestParts  = parseVersion(latest)
        val currentParts = parseVersion(current)

        val maxSize = maxOf(latestParts.size, currentParts.size)

        for (i in 0 until maxSize) {
            // Missing trailing segments count as 0, so "1.2" and "1.2.0" compare equal and neither
            // is newer.
            val l = latestParts.getOrElse(i) { 0 }
            val c = currentParts.getOrElse(i) { 0 }
            when {
                l > c -> return true
                l < c -> return false
            }
        }
        // Reached when every padded segment matches, or when both strings parse to empty lists.
        return false // versions are identical
    }

    /**
     * Returns `true` when the installed [current] version is older than the
     * [minRequired] version, meaning the update should be forced (not skippable).
     *
     * Returns false if [minRequired] is blank/null, so version info without
     * minRequiredVersion is always treated as skippable.
     */
    fun isUpdateMandatory(current: String, minRequired: String?): Boolean {
        if (minRequired.isNullOrBlank()) return false
        // minRequired goes in the "latest" slot, so the update is mandatory only when current is
        // strictly below it. A current version equal to minRequired stays skippable.
        return isVersionNewer(minRequired, current)
    }
}
