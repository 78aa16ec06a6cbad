/*
 * Maps numeric course codes to names read from a bundled CSV resource. The file is loaded lazily
 * on the first lookup, under a mutex, so concurrent callers parse it only once. Each line is split
 * by a quote-aware parser, and only rows whose first column is an integer are kept.
 */
package com.garnonex.pitcrewhub.gtstats

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import fendedex.composeapp.generated.resources.Res

object CourseRepository {
    private val mutex = Mutex()
    private var courseMap: Map<Int, String>? = null

    suspend fun getCourseName(courseCode: Int): String {
        // Codes of zero or below return before the mutex or the resource are touched.
        if (courseCode <= 0) return "Unknown Course"
        
        return mutex.withLock {
            if (courseMap == null) {
                try {
                    val bytes = Res.readBytes("files/course.csv")
                    val text = bytes.decodeToString()
                    courseMap = parseCsv(text)
                } catch (e: Exception) {
                    println("Error loading course.csv: ${e.message}")
                    // The empty map is cached, so a failed read is never retried and every later
                    // lookup falls back to the generated label.
                    courseMap = emptyMap()
                }
            }
            // For example, code 7 missing from the file returns "Course #7".
            courseMap!![courseCode] ?: "Course #$courseCode"
        }
    }

    private fun parseCsv(text: String): Map<Int, String> {
        return text.split(Regex("\\r?\\n"))
            .mapNotNull { line ->
                if (line.isBlank()) return@mapNotNull null
                val cols = parseCsvLine(line.trim())
                if (cols.getOrNull(0) == "ID") return@mapNotNull null // skip header
                val id = cols.getOrNull(0)?.toIntOrNull()
                val name = cols.getOrNull(1)
                // Rows with a non-numeric id or only one column are dropped; for a duplicate id,
                // toMap keeps the last row.
                if (id != null && name != null) id to name else null
            }
            .toMap()
    }

    private fun parseCsvLine(line: String): List<String> {
        val result = mutableListOf<String>()
        val cur = StringBuilder()
        var inQuotes = false
        for (c in line) {
            // Quote characters only toggle the state and are never kept, so `5,"Track, East"`
            // yields ["5", "Track, East"].
            if (c == '\"') {
                inQuotes = !inQuotes
            } else if (c == ',' && !inQuotes) {
                result.add(cur.toString().trim())
                cur.setLength(0)
            } else {
                cur.append(c)
            }
        }
        result.add(cur.toString().trim())
        return result
    }
}
