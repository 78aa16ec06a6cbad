/*
 * Keeps daily-race and time-trial manifests and leaderboard pages in a two-tier cache: an
 * in-memory field or map in front of a JSON file written through saveTelemetryData. Each save
 * stamps the payload with the current time and stores it in memory at once, then writes the file
 * on a background coroutine, so a load right after a save is served from memory before the write
 * finishes. Loads check memory first and then the file, accepting an entry only when allowExpired
 * is set or isCacheValid passes; a missing file or any read or decode failure yields null. The
 * top-level functions parse dates and event IDs to pick genuinely upcoming daily races and to
 * judge expiry.
 */
package com.garnonex.pitcrewhub.gtstats

import com.garnonex.pitcrewhub.getCurrentTimeMillis
import com.garnonex.pitcrewhub.saveTelemetryData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import com.garnonex.pitcrewhub.parseIsoDateTimeToEpochMillisOrNull

object GtSportCacheManager {
    /**
     * ignoreUnknownKeys and isLenient let cache files with extra fields or loose syntax still
     * decode; anything still undecodable is caught by the load methods and reported as null.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        prettyPrint = false
    }

    /**
     * SupervisorJob keeps one failed write from cancelling the scope, so later saves still launch;
     * writes run on Dispatchers.Default rather than the caller's thread.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    /**
     * Null means nothing loaded yet or the memory copy was dropped as expired; loads refill these
     * from disk.
     */
    private var cachedDailyManifest: DailyRacesManifestCache? = null
    private var cachedTimeTrialsManifest: TimeTrialsManifestCache? = null

    /**
     * Keyed by boardId and page, e.g. board "abc" page 2 gives "abc_p2", the same suffix the file
     * names use.
     */
    private val dailyRanksMemoryCache = mutableMapOf<String, DailyRaceRanksCachePayload>()
    private val timeTrialRanksMemoryCache = mutableMapOf<String, TimeTrialRanksCachePayload>()

    /**
     * A timestamp of zero or less is never valid, and a future timestamp gives a negative age that
     * also fails. Saved at 1,000,000 ms: at 1,600,000 the age is 600,000 and passes; at 2,000,000
     * it is 1,000,000 and fails.
     */
    fun isCacheValid(timestamp: Long): Boolean {
        if (timestamp <= 0L) return false
        val now = getCurrentTimeMillis()
        val ageMs = now - timestamp
        // Entries stay valid for up to 15 minutes
        return ageMs in 0..900_000L
    }

    // --- Daily Race Routines ---

    fun saveDailyRacesManifest(active: List<DailyRaceSpec>, future: List<DailyRaceSpec>) {
        val timestamp = getCurrentTimeMillis()
        val payload = DailyRacesManifestCache(timestamp, active, future)
        cachedDailyManifest = payload
        // The write is fire-and-forget with exceptions swallowed, so the caller never learns
        // whether the file was written; only the memory copy is certain.
        scope.launch {
            try {
                saveTelemetryData(
                    "cache_gt_dailies_manifest.json",
                    json.encodeToString(DailyRacesManifestCache.serializer(), payload).encodeToByteArray()
                )
            } catch (_: Exception) {
            }
        }
    }

    fun loadDailyRacesManifest(allowExpired: Boolean): DailyRacesManifestCache? {
        cachedDailyManifest?.let {
            // An expired memory copy is cleared and the method falls through to the file, whose
            // own timestamp then decides.
            if (allowExpired || isCacheValid(it.timestamp)) return it
            else cachedDailyManifest = null
        }

        return try {
            // The elvis return exits the whole function with null when no file exists.
            val bytes = com.garnonex.pitcrewhub.readTelemetryData("cache_gt_dailies_manifest.json") ?: return null
            val parsed = json.decodeFromString<DailyRacesManifestCache>(bytes.decodeToString())
            if (allowExpired || isCacheValid(parsed.timestamp)) {
                // A file copy that passes is promoted into memory so the next call skips the disk.
                cachedDailyManifest = parsed
                parsed
            } else null
        } catch (_: Exception) {
            null
        }
    }

    fun saveDailyRaceRanks(boardId: String, pageIndex: Int, entries: List<DailyRaceLeaderboardEntry>, goldTarget: String, silverTarget: String, bronzeTarget: String) {
        val timestamp = getCurrentTimeMillis()
        val payload = DailyRaceRanksCachePayload(timestamp, boardId, pageIndex, entries, goldTarget, silverTarget, bronzeTarget)
        // Memory key and file name are both built from boardId and pageIndex, so the two tiers
        // stay in step.
        val key = "${boardId}_p$pageIndex"
        dailyRanksMemoryCache[key] = payload
        scope.launch {
            try {
                saveTelemetryData(
                    "cache_gt_daily_ranks_${boardId}_p$pageIndex.json",
                    json.encodeToString(DailyRaceRanksCachePayload.serializer(), payload).encodeToByteArray()
                )
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Same memory-then-file lookup as the daily manifest, applied per board page.
     */
    fun loadDailyRaceRanks(boardId: String, pageIndex: Int, allowExpired: Boolean): DailyRaceRanksCachePayload? {
        val key = "${boardId}_p$pageIndex"
        dailyRanksMemoryCache[key]?.let {
            if (allowExpired || isCacheValid(it.timestamp)) return it
            else dailyRanksMemoryCache.remove(key)
        }

        return try {
            val bytes = com.garnonex.pitcrewhub.readTelemetryData("cache_gt_daily_ranks_${boardId}_p$pageIndex.json") ?: return null
            val parsed = json.decodeFromString<DailyRaceRanksCachePayload>(bytes.decodeToString())
            if (allowExpired || isCacheValid(parsed.timestamp)) {
                dailyRanksMemoryCache[key] = parsed
                parsed
            } else null
        } catch (_: Exception) {
            null
        }
    }

    // --- Time Trial Routines ---

    fun saveTimeTrialsManifest(events: List<TimeTrialSpec>) {
        // Same save pattern as the daily manifest: stamp, store in memory, write in the
        // background.
        val timestamp = getCurrentTimeMillis()
        val payload = TimeTrialsManifestCache(timestamp, events)
        cachedTimeTrialsManifest = payload
        scope.launch {
            try {
                saveTelemetryData(
                    "cache_gt_tt_manifest.json",
                    json.encodeToString(TimeTrialsManifestCache.serializer(), payload).encodeToByteArray()
                )
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Same two-tier lookup as loadDailyRacesManifest, for the time-trial manifest file.
     */
    fun loadTimeTrialsManifest(allowExpired: Boolean): TimeTrialsManifestCache? {
        cachedTimeTrialsManifest?.let {
            if (allowExpired || isCacheValid(it.timestamp)) return it
            else cachedTimeTrialsManifest = null
        }

        return try {
            val bytes = com.garnonex.pitcrewhub.readTelemetryData("cache_gt_tt_manifest.json") ?: return null
            val parsed = json.decodeFromString<TimeTrialsManifestCache>(bytes.decodeToString())
            if (allowExpired || isCacheValid(parsed.timestamp)) {
                cachedTimeTrialsManifest = parsed
                parsed
            } else null
        } catch (_: Exception) {
            null
        }
    }

    fun saveTimeTrialRanks(boardId: String, pageIndex: Int, entries: List<TimeTrialLeaderboardEntry>) {
        val timestamp = getCurrentTimeMillis()
        val payload = TimeTrialRanksCachePayload(timestamp, boardId, pageIndex, entries)
        val key = "${boardId}_p$pageIndex"
        timeTrialRanksMemoryCache[key] = payload
        scope.launch {
            try {
                saveTelemetryData(
                    "cache_gt_tt_ranks_${boardId}_p$pageIndex.json",
                    json.encodeToString(TimeTrialRanksCachePayload.serializer(), payload).encodeToByteArray()
                )
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Same per-page lookup as loadDailyRaceRanks, for time-trial boards.
     */
    fun loadTimeTrialRanks(boardId: String, pageIndex: Int, allowExpired: Boolean): TimeTrialRanksCachePayload? {
        val key = "${boardId}_p$pageIndex"
        timeTrialRanksMemoryCache[key]?.let {
            if (allowExpired || isCacheValid(it.timestamp)) return it
            else timeTrialRanksMemoryCache.remove(key)
        }

        return try {
            val bytes = com.garnonex.pitcrewhub.readTelemetryData("cache_gt_tt_ranks_${boardId}_p$pageIndex.json") ?: return null
            val parsed = json.decodeFromString<TimeTrialRanksCachePayload>(bytes.decodeToString())
            if (allowExpired || isCacheValid(parsed.timestamp)) {
                timeTrialRanksMemoryCache[key] = parsed
                parsed
            } else null
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Unified auto-scan helpers to locate player entries purely from cached pages
     */
    fun findUserInDailyRanks(boardId: String, candidateIds: Set<String>): DailyRaceLeaderboardEntry? {
        // A blank board or an empty candidate set returns null without touching either cache tier.
        if (boardId.isBlank() || candidateIds.isEmpty()) return null
        // Matching ignores case on both sides: candidate "Racer1" matches an npOnlineId or
        // nickname of "racer1".
        val normalizedCandidates = candidateIds.map { it.lowercase() }.toSet()

        // Scan cached pages 0..15, expired ones included
        for (page in 0 until 16) {
            // A missing page is skipped rather than ending the scan, so gaps are allowed; the
            // first match in page order, then entry order, wins. Loading with allowExpired also
            // promotes file pages into memory.
            val cached = loadDailyRaceRanks(boardId, page, allowExpired = true) ?: continue
            val match = cached.entries.firstOrNull { entry ->
                normalizedCandidates.contains(entry.npOnlineId.lowercase()) || normalizedCandidates.contains(entry.nickname.lowercase())
            }
            if (match != null) return match
        }
        return null
    }

    fun findUserInTimeTrialRanks(boardId: String, candidateIds: Set<String>): TimeTrialLeaderboardEntry? {
        if (boardId.isBlank() || candidateIds.isEmpty()) return null
        val normalizedCandidates = candidateIds.map { it.lowercase() }.toSet()

        // Scan cached pages 0..15, expired ones included
        for (page in 0 until 16) {
            // Same scan as the daily version, over time-trial pages 0 to 15.
            val cached = loadTimeTrialRanks(boardId, page, allowExpired = true) ?: continue
            val match = cached.entries.firstOrNull { entry ->
                normalizedCandidates.contains(entry.npOnlineId.lowercase()) || normalizedCandidates.contains(entry.nickname.lowercase())
            }
            if (match != null) return match
        }
        return null
    }

    fun formatCacheAge(timestamp: Long): String {
        // Non-positive timestamps read "Recent" and future ones "Just now". For 90 s the result is
        // "1m ago"; for 5,400 s, 5400 / 3600 = 1 gives "1h ago".
        if (timestamp <= 0L) return "Recent"
        val ageSeconds = (getCurrentTimeMillis() - timestamp) / 1000L
        return when {
            ageSeconds < 0L -> "Just now"
            ageSeconds < 60L -> "Just now"
            ageSeconds < 3600L -> "${ageSeconds / 60}m ago"
            ageSeconds < 86400L -> "${ageSeconds / 3600}h ago"
            else -> "${ageSeconds / 86400}d ago"
        }
    }
}


/**
 * Only races with exactly one of these titles, after trimming, survive sanitizeFutureDailyRaces.
 */
private val VALID_DAILY_RACE_TITLES = setOf("Daily Race A", "Daily Race B", "Daily Race C")

/**
 * Numeric strings are taken as epoch values, and anything above 10,000,000,000 as milliseconds:
 * "1700000000000" gives 1,700,000,000. A bare YYYY-MM-DD is read as 23:59:59 UTC that day. Any
 * failure returns 0, which callers treat as unknown.
 */
public fun parseDateToEpochSeconds(dateStr: String?): Long {
    if (dateStr.isNullOrBlank()) return 0L
    val trimmed = dateStr.trim()
    trimmed.toLongOrNull()?.let {
        if (it <= 0L) return@parseDateToEpochSeconds 0L
        return@parseDateToEpochSeconds if (it > 10_000_000_000L) it / 1000L else it
    }
    val normalized =
        if (trimmed.matches(Regex("^\\d{4}-\\d{2}-\\d{2}$"))) "${trimmed}T23:59:59Z" else trimmed
    val parsed = parseIsoDateTimeToEpochMillisOrNull(normalized)
    return if (parsed != null && parsed > 0L) parsed / 1000L else 0L
}

/** Extracts the numeric event ID from a board/race ID, e.g. "p_rt_1015116_31" → 15116. */
public fun extractDailyRaceNumericId(race: DailyRaceSpec): Int? {
    // boardId is tried before id, and each of the three patterns is tried in turn on each source.
    for (src in listOf(race.boardId, race.id)) {
        val t = src.trim()
        if (t.isBlank()) continue
        Regex("p_rt_10(\\d+)_").find(t)?.groupValues?.getOrNull(1)?.toIntOrNull()?.let { return it }
        // Fallback for any "10" followed by five digits, e.g. "x1023456" gives 23456.
        Regex("10(\\d{5})").find(t)?.groupValues?.getOrNull(1)?.toIntOrNull()?.let { return it }
        // A plain integer above 1,000,000 keeps its last six digits: 1015116 % 1,000,000 = 15116.
        t.toIntOrNull()?.let { v -> if (v > 0) return if (v > 1_000_000) v % 1_000_000 else v }
    }
    return null
}

/**
 * Returns at most one race per valid title, each newer than every reference race by start time or
 * event ID, marked isFuture and sorted by title.
 */
public fun sanitizeFutureDailyRaces(
    futureCandidates: List<DailyRaceSpec>,
    referenceRaces: List<DailyRaceSpec>,
    nowSeconds: Long = getCurrentTimeMillis() / 1000L,
): List<DailyRaceSpec> {
    if (futureCandidates.isEmpty()) return emptyList()
    // Null when no reference ID parses, which switches off every numeric-ID comparison below.
    val maxRefNumericId = referenceRaces.mapNotNull { extractDailyRaceNumericId(it) }.maxOrNull()
    // Zero means no reference start is known, which switches off the start-time comparisons.
    val maxRefStartSeconds = referenceRaces.map { it.startSeconds }.filter { it > 0L }.maxOrNull() ?: 0L
    val refIds = referenceRaces.flatMap { listOf(it.id.trim(), it.boardId.trim()) }.filter { it.isNotBlank() }.toSet()

    val validFuture = futureCandidates
        .filter { race ->
            val normalizedTitle = race.title.trim()
            if (normalizedTitle !in VALID_DAILY_RACE_TITLES) return@filter false
            // Drops candidates whose id or boardId already appears among the references.
            if (race.id.trim() in refIds || (race.boardId.isNotBlank() && race.boardId.trim() in refIds)) return@filter false
            if (isDailyRaceExpired(race, nowSeconds)) return@filter false
            // A known start must lie after now and after the latest reference start.
            if (race.startSeconds > 0L) {
                if (race.startSeconds <= nowSeconds) return@filter false
                if (maxRefStartSeconds > 0L && race.startSeconds <= maxRefStartSeconds) return@filter false
            }
            val candNumericId = extractDailyRaceNumericId(race)
            // With reference ID 15116, candidate 15116 is dropped and 15117 kept.
            if (candNumericId != null && maxRefNumericId != null && candNumericId <= maxRefNumericId) return@filter false
            val rangeStartSec = if (race.dateRange.contains(" to ")) {
                val startPart = race.dateRange.substringBefore(" to ").trim()
                // A date-only range start is taken as 08:00 UTC, unlike the 23:59:59 default used
                // for end dates.
                val normalizedStart = if (startPart.matches(Regex("^\\d{4}-\\d{2}-\\d{2}$"))) "${startPart}T08:00:00Z" else startPart
                parseDateToEpochSeconds(normalizedStart)
            } else 0L
            if (rangeStartSec > 0L && maxRefStartSeconds > 0L && rangeStartSec <= maxRefStartSeconds) return@filter false
            val hasFutureTimestamp = race.startSeconds > nowSeconds || rangeStartSec > nowSeconds
            val hasNewerEventId = candNumericId != null && maxRefNumericId != null && candNumericId > maxRefNumericId
            // A race with no future timestamp and no newer event ID is dropped, even when every
            // other check passed.
            hasFutureTimestamp || hasNewerEventId
        }

    // Within each title the earliest future start wins; without one, the highest event ID wins,
    // with a missing ID counting as 0.
    return validFuture
        .groupBy { it.title.trim() }
        .mapValues { (_, list) ->
            val withFutureStart = list.filter { it.startSeconds > nowSeconds }
            if (withFutureStart.isNotEmpty()) {
                withFutureStart.minByOrNull { it.startSeconds }!!
            } else {
                list.maxByOrNull { extractDailyRaceNumericId(it) ?: 0 } ?: list.first()
            }
        }
        .values
        .map { it.copy(title = it.title.trim(), isFuture = true) }
        .sortedBy { it.title }
        .take(3)
}

/**
 * Uses endSeconds first, then the end of dateRange, or the whole range if it has no " to "; a
 * date-only end counts until 23:59:59 UTC. Unparseable ends never count as expired.
 */
public fun isDailyRaceExpired(race: DailyRaceSpec, nowSeconds: Long = getCurrentTimeMillis() / 1000L): Boolean {
    if (race.endSeconds > 0L && race.endSeconds <= nowSeconds) return true
    if (race.dateRange.isNotBlank()) {
        val endPart = if (race.dateRange.contains(" to ")) {
            race.dateRange.substringAfter(" to ").trim()
        } else {
            race.dateRange.trim()
        }
        val endSec = parseDateToEpochSeconds(endPart)
        if (endSec > 0L && endSec <= nowSeconds) return true
    }
    return false
}

/**
 * Besides the numeric and parsed expiry times, an expiryDate containing "expired", "finished" or
 * "ended" in any case counts as expired regardless of time.
 */
public fun isTimeTrialExpired(tt: TimeTrialSpec, nowSeconds: Long = getCurrentTimeMillis() / 1000L): Boolean {
    if (tt.expirySeconds > 0L && tt.expirySeconds <= nowSeconds) return true
    val lowerExpiry = tt.expiryDate.lowercase().trim()
    if (lowerExpiry.contains("expired") || lowerExpiry.contains("finished") || lowerExpiry.contains("ended")) return true
    val parsedExpiry = parseDateToEpochSeconds(tt.expiryDate)
    if (parsedExpiry > 0L && parsedExpiry <= nowSeconds) return true
    return false
}
