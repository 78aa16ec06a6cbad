package com.garnonex.pitcrewhub.gtstats.drivers.model

object DriverUrlParser {
    fun extractDriverId(input: String): String? {
        val trimmed = input.trim()
        if (trimmed.isBlank()) return null
        
        // If it's a URL, take the path segment after "user/mymenu/"
        val urlRegex = Regex("""(?:user/mymenu/)([^/?#]+)""", RegexOption.IGNORE_CASE)
        // Group 1 stops at the first /, ? or #, so ".../user/mymenu/abc/profile?x=1" yields "abc".
        val match = urlRegex.find(trimmed)
        if (match != null) {
            val idGroup = match.groupValues[1].trim()
            if (idGroup.isNotBlank()) {
                return idGroup
            }
        }

        // If no URL structure found, fall back to assuming they entered the raw ID text
        // if it doesn't look like a URL or free text
        if (!trimmed.contains(" ") && !trimmed.contains("/") && !trimmed.contains("http")) {
            return trimmed
        }
        
        // Input containing spaces, slashes or "http" but no mymenu segment is rejected.
        return null
    }
}
