package com.garnonex.pitcrewhub.telemetry.model

/**
 * Phase of the day derived from the track time in milliseconds.
 */
enum class GT7TimeOfDay(
    val displayName: String,
    val icon: String,
    val accentColorHex: Long, // ARGB representation of the accent color
    val isNight: Boolean
) {
    DAWN("Dawn", "🌄", 0xFFFB923C, false),
    SUNRISE("Sunrise", "🌅", 0xFFF59E0B, false),
    EARLY_MORNING("Early Morning", "🌤️", 0xFF38BDF8, false),
    MORNING("Morning", "☀️", 0xFF60A5FA, false),
    MIDDAY("Midday", "☀️", 0xFFFBBF24, false),
    EARLY_AFTERNOON("Early Afternoon", "🌤️", 0xFF38BDF8, false),
    LATE_AFTERNOON("Late Afternoon", "🌤️", 0xFFF59E0B, false),
    SUNSET("Sunset", "🌇", 0xFFF97316, false),
    TWILIGHT("Twilight", "🌆", 0xFF818CF8, true),
    NIGHT("Night", "🌙", 0xFF6366F1, true),
    MIDNIGHT("Midnight", "🌌", 0xFF4338CA, true);

    companion object {
        /**
         * Determines the phase of the day given the milliseconds count of track time.
         */
        fun fromTimeOnTrackMs(timeOnTrackMs: Int): GT7TimeOfDay {
            // Negative times count as unknown and map to MIDDAY; the other helpers use their own
            // placeholders.
            if (timeOnTrackMs < 0) return MIDDAY

            // Normalize milliseconds to clock time of day (0 to 86,400,000 ms)
            val msOfDay = (timeOnTrackMs.toLong() % 86_400_000L).toInt()
            val totalSeconds = msOfDay / 1000
            val hour = totalSeconds / 3600
            val minute = (totalSeconds % 3600) / 60
            // Seconds are dropped, so 06:29:59 gives 6.483 and stays DAWN.
            val timeDec = hour + minute / 60.0

            // Ranges are closed and share endpoints, so branch order settles ties: 06:30 is DAWN
            // and 20:30 is TWILIGHT.
            return when {
                timeDec in 5.0..6.5 -> DAWN
                timeDec in 6.5..7.5 -> SUNRISE
                timeDec in 7.5..9.5 -> EARLY_MORNING
                timeDec in 9.5..12.0 -> MORNING
                timeDec in 12.0..13.5 -> MIDDAY
                timeDec in 13.5..16.0 -> EARLY_AFTERNOON
                timeDec in 16.0..17.5 -> LATE_AFTERNOON
                timeDec in 17.5..18.75 -> SUNSET
                timeDec in 18.75..20.5 -> TWILIGHT
                // MIDNIGHT wraps the day, from after 23:30 through 01:30; 23:30 itself, 20:31 to
                // 23:29 and 01:31 to 04:59 fall to NIGHT.
                timeDec > 23.5 || timeDec <= 1.5 -> MIDNIGHT
                else -> NIGHT
            }
        }

        /**
         * Converts the track time into 24-hour [HH:MM:SS] format for dashboard display.
         */
        fun formatTrackTime(timeOnTrackMs: Int, includeSeconds: Boolean = true): String {
            if (timeOnTrackMs < 0) return if (includeSeconds) "--:--:--" else "--:--"

            // Multi-day times wrap: 90,000,000 ms prints 01:00:00, and leftover milliseconds are
            // truncated.
            val msOfDay = (timeOnTrackMs.toLong() % 86_400_000L).toInt()
            val totalSeconds = msOfDay / 1000
            val hour = totalSeconds / 3600
            val minute = (totalSeconds % 3600) / 60
            val second = totalSeconds % 60

            val hh = hour.toString().padStart(2, '0')
            val mm = minute.toString().padStart(2, '0')
            val ss = second.toString().padStart(2, '0')

            return if (includeSeconds) "$hh:$mm:$ss" else "$hh:$mm"
        }

        /**
         * Fraction of the daily cycle that has elapsed (0f to 1f).
         */
        fun getDayProgress(timeOnTrackMs: Int): Float {
            // An unknown time sits mid-cycle, the same as 12:00; the largest result is
            // 86,399/86,400, just under 1f.
            if (timeOnTrackMs < 0) return 0.5f
            val msOfDay = (timeOnTrackMs.toLong() % 86_400_000L).toInt()
            val totalSeconds = msOfDay / 1000
            return (totalSeconds.toFloat() / 86_400f).coerceIn(0f, 1f)
        }
    }
}
