package com.garnonex.pitcrewhub.gtstats.drivers.model

object DriverUrlParser {
    fun extractDriverId(input: String): String? {
        val trimmed = input.trim()
        if (trimmed.isBlank()) return null

        // Regex to extract the ID from a URL path like ".../user/mymenu/{id}"
        val urlRegex = Regex("(?:user/mymenu/)([^/?#]+)", RegexOption.IGNORE_CASE)
        val match = urlRegex.find(trimmed)
        if (match != null) {
            // The segment stops at '/', '?' or '#'; an all-space segment trims to blank and falls
            // through.
            val id = match.groupValues[1].trim()
            if (id.isNotBlank()) {
                return id
            }
        }

        // If it's not a URL, maybe they just pasted the ID
        if (!trimmed.contains(" ") && !trimmed.contains("/") && !trimmed.contains("http")) {
            return trimmed
        }

        // Input with spaces, slashes or "http" but no usable id ends here.
        return null
    }
}
