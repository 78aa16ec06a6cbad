/*
 * Looks up a course's display name by numeric code from a bundled CSV file. The file is read and
 * parsed on the first lookup with a positive code, then cached. A mutex makes concurrent callers
 * share that single load. Codes missing from the cache fall back to a few built-in names, and
 * otherwise to a generic label.
 */
package com.garnonex.pitcrewhub.gtstats

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import fendedex.composeapp.generated.resources.Res

object CourseRepository {
    private val mutex = Mutex()
    /**
     * Null means not yet loaded; a failed load stores an empty map, so the file is never retried.
     */
    private var courseMap: Map<Int, String>? = null

    suspend fun getCourseName(courseCode: Int): String {
        // Zero and negative codes return before the file is ever loaded.
        if (courseCode <= 0) return "Unknown Course"
        
        val map = mutex.withLock {
            if (courseMap == null) {
                try {
                    val bytes = Res.readBytes("files/course.csv")
                    val text = bytes.decodeToString()
                    courseMap = parseCsv(text)
                } catch (e: Exception) {
                    println("Error loading course.csv: ${e.message}")
                    courseMap = emptyMap()
                }
            }
            courseMap!!
        }
        
        // Hardcoded fallbacks for courses missing from the CSV or when loading it fails
        return map[courseCode] ?: when (courseCode) {
            10 -> "Suzuka Circuit"
            152 -> "Autódromo de Interlagos"
            1322 -> "Circuit Gilles-Villeneuve"
            else -> "Course #$courseCode"
        }
    }

    private fun parseCsv(text: String): Map<Int, String> {
        val map = mutableMapOf<Int, String>()
        // Splits on both LF and CRLF endings.
        val lines = text.split(Regex("\\r?\\n"))
        for (line in lines) {
            val trimmed = line.trim()
            if (trimmed.isEmpty()) continue
            
            // Handle quoted commas in the CSV
            val parts = parseCsvLine(trimmed)
            if (parts.getOrNull(0) == "ID") continue // header
            
            val id = parts.getOrNull(0)?.toIntOrNull()
            val name = parts.getOrNull(1)
            // Rows with a non-numeric ID or no second field are dropped; a repeated ID overwrites
            // the earlier name.
            if (id != null && name != null) {
                map[id] = name
            }
        }
        return map
    }

    private fun parseCsvLine(line: String): List<String> {
        val parts = mutableListOf<String>()
        var current = StringBuilder()
        var insideQuote = false
        for (char in line) {
            if (char == '"') {
                // Quotes only toggle the state and are not kept, so `5,"Spa, Belgium"` yields
                // ["5", "Spa, Belgium"].
                insideQuote = !insideQuote
            } else if (char == ',' && !insideQuote) {
                parts.add(current.toString().trim())
                current.setLength(0)
            } else {
                current.append(char)
            }
        }
        // The final field has no trailing comma, so it is added after the loop; "a," yields ["a",
        // ""].
        parts.add(current.toString().trim())
        return parts
    }
}
