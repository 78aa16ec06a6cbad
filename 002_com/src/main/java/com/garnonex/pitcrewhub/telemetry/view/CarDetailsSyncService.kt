/*
 * Turns CSV text into rows of trimmed fields, skipping blank lines and any row whose first field
 * is exactly ID.
 */
package com.garnonex.pitcrewhub.telemetry.view

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object CarDetailsSyncService {
    
    private var isSyncing = false

    suspend fun syncIfNeeded(force: Boolean = false) = withContext(Dispatchers.IO) {
    }

    private fun parseCsv(text: String): List<List<String>> {
        // Splits on both LF and CRLF line ends and trims each line before it is parsed.
        return text.split(Regex("\\r?\\n"))
            .mapNotNull { line ->
                val trimmed = line.trim()
                if (trimmed.isEmpty()) return@mapNotNull null
                val cols = parseCsvLine(trimmed)
                // Skip the header row
                if (cols.getOrNull(0) == "ID") null else cols
            }
    }

    /**
     * Quote marks only toggle whether a comma splits fields, and are themselves dropped; e.g. a,
     * "b,c" ,d gives the fields a, b,c and d.
     */
    private fun parseCsvLine(line: String): List<String> {
        val result   = mutableListOf<String>()
        var cur      = StringBuilder()
        var inQuotes = false
        for (ch in line) {
            when {
                ch == '"' -> inQuotes = !inQuotes
                ch == ',' && !inQuotes -> { result.add(cur.toString().trim()); cur.clear() }
                else -> cur.append(ch)
            }
        }
        result.add(cur.toString().trim())
        return result
    }
}
