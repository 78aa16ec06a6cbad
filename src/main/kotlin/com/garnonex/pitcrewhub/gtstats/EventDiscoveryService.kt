/*
 * Builds the list of live Gran Turismo events: daily races and time trials, as BackendEventDto
 * values. Data comes from unexpired manifests in GtSportCacheManager when they hold usable
 * entries, and otherwise from SonyAuthService event-folder fetches, whose results are written back
 * to the cache. Daily-race folder entries become DailyRaceSpec values through
 * buildDailyRaceSpecFromSonyParameter, filling in fields from an earlier spec with the same key.
 * The object also keeps one in-memory timestamp that limits how often unleased discovery results
 * are submitted.
 */
package com.garnonex.pitcrewhub.gtstats

import com.garnonex.pitcrewhub.auth.SonyAuthService
import com.garnonex.pitcrewhub.getCurrentTimeMillis
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

object EventDiscoveryService {

    /**
     * Input to resolveDailyRacesForAnchor: isFuture picks the branch, and
     * ttEventId..upperBoundEventId is the inclusive event-id range probed in the future branch.
     */
    internal data class WeeklyDailyAnchor(
        val ttEventId: Int,
        val upperBoundEventId: Int,
        val dailyStartSec: Long,
        val dailyEndSec: Long,
        val isFuture: Boolean
    )

    /**
     * Epoch milliseconds of the last recorded submission, held only in memory and shared by both
     * throttle methods; the starting value 0 makes the first check pass.
     */
    private var lastDiscoverySubmissionTime = 0L

    /**
     * Throttle unleased discovery submissions to at most once every 30 minutes.
     */
    fun canSubmitUnleasedDiscovery(): Boolean {
        val now = getCurrentTimeMillis()
        // 30 * 60 * 1000 = 1,800,000 ms; this check never updates the timestamp, so the throttle
        // only engages once recordDiscoverySubmitted is called after a submission.
        return (now - lastDiscoverySubmissionTime) >= 30 * 60 * 1000L // 30 mins
    }

    fun recordDiscoverySubmitted() {
        lastDiscoverySubmissionTime = getCurrentTimeMillis()
    }

    /**
     * Returns the daily-race entries first, then the time-trial entries; each group comes from the
     * cache or from a live fetch, and a failed live fetch is logged and leaves that group out
     * rather than failing the call.
     */
    suspend fun discoverActiveEvents(sonyAuthService: SonyAuthService): List<BackendEventDto> {
        val events = mutableListOf<BackendEventDto>()

        // 1. Sony Daily Races
        val dailyCached = GtSportCacheManager.loadDailyRacesManifest(allowExpired = false)
        // One "now" in epoch seconds is used for every cached race, so they are all classified
        // against the same instant.
        val nowSecStart = getCurrentTimeMillis() / 1000L
        val validCachedActive = mutableListOf<DailyRaceSpec>()
        val validCachedFuture = mutableListOf<DailyRaceSpec>()
        
        if (dailyCached != null) {
            // Active and future lists are merged and deduplicated by id, keeping the first copy,
            // so a race stored in both lists is classified once; races that isDailyRaceExpired
            // reports as expired are dropped.
            val allCached = (dailyCached.active + dailyCached.future).distinctBy { it.id }
                .filter { !isDailyRaceExpired(it, nowSecStart) }
            for (race in allCached) {
                // Active means a known start (>= 1) not after now and either no end (<= 0) or an
                // end still ahead; a race with start 0 that was not flagged future also counts as
                // active, because 0 <= now on the second test.
                val isCurrentlyActive = (race.startSeconds in 1..nowSecStart) && (race.endSeconds <= 0L || nowSecStart < race.endSeconds)
                if (isCurrentlyActive || (race.startSeconds <= nowSecStart && !race.isFuture)) {
                    validCachedActive.add(race.copy(isFuture = false))
                } else {
                    validCachedFuture.add(race.copy(isFuture = true))
                }
            }
        }

        // Cached future races are used only alongside cached active races, after
        // sanitizeFutureDailyRaces checks them against the active set; with no active races the
        // whole cache is ignored and both lists come live.
        if (validCachedActive.isNotEmpty()) {
            // Prefer the cached active races
            val sanitizedCachedFuture = sanitizeFutureDailyRaces(
                futureCandidates = validCachedFuture,
                referenceRaces = validCachedActive,
                nowSeconds = nowSecStart
            )
            events.addAll(validCachedActive.map { it.toBackendEventDto(isFutureEvent = false) })
            events.addAll(sanitizedCachedFuture.map { it.toBackendEventDto(isFutureEvent = true) })
        } else {
            // No cached active races; fetch them live from Sony
            try {
                val liveDailies = fetchLiveDailyRacesFromSony(sonyAuthService)
                if (liveDailies.isNotEmpty()) {
                    events.addAll(liveDailies)
                }
            } catch (e: Exception) {
                // The exception is swallowed so time-trial discovery below still runs.
                println("[EventDiscoveryService] Live Sony Daily Races fetch error: ${e.message}")
            }
        }

        // 2. Sony Active Time Trials - queried live only if no cached manifest exists
        val ttCached = GtSportCacheManager.loadTimeTrialsManifest(allowExpired = false)
        // An unexpired manifest with an empty event list counts as absent and triggers a live
        // folder fetch.
        if (ttCached != null && ttCached.events.isNotEmpty()) {
            events.addAll(ttCached.events.map { it.toBackendEventDto() })
        } else {
            try {
                val liveTts = fetchLiveTimeTrialsFromSony(sonyAuthService)
                if (liveTts.isNotEmpty()) {
                    events.addAll(liveTts)
                }
            } catch (e: Exception) {
                println("[EventDiscoveryService] Live Sony TT folder fetch error: ${e.message}")
            }
        }

        return events
    }

    /**
     * A positive event_id wins; otherwise the digits after "p_rt_10" in the ranking id are used,
     * e.g. "p_rt_1012345_001" gives 12345; with no match, or a missing ranking id, the result is
     * 0, which callers treat as "no id".
     */
    internal fun extractFolderEntryEventId(entry: SonyAuthService.EventFolderEntry): Int {
        if (entry.event_id > 0) return entry.event_id
        val boardId = entry.parameters?.online?.ranking_id ?: ""
        val match = Regex("p_rt_10(\\d+)_").find(boardId)
        if (match != null) {
            // toIntOrNull yields null for a digit run too long for Int, so such ids also fall
            // through to 0.
            match.groupValues.getOrNull(1)?.toIntOrNull()?.let { return it }
        }
        return 0
    }

    /**
     * Returns (running races, all other races); the second list holds races that have not started
     * and also races that have already ended. The existing lists only steer where scanning starts
     * and supply fallback fields.
     */
    suspend fun fetchLiveDailyRacesSpecsFromSony(
        sonyAuthService: SonyAuthService,
        existingActive: List<DailyRaceSpec> = emptyList(),
        existingFuture: List<DailyRaceSpec> = emptyList()
    ): Pair<List<DailyRaceSpec>, List<DailyRaceSpec>> = coroutineScope {
        val nowSec = getCurrentTimeMillis() / 1000L
        // With known future races, the scan starts 2 seconds before the latest future start, but
        // never earlier than 14 days (1,209,600 s) back.
        val startScanSec = if (existingFuture.isNotEmpty()) {
            (existingFuture.maxOf { it.startSeconds } - 2).coerceAtLeast(nowSec - (14 * 24 * 60 * 60))
        } else {
            nowSec - (14 * 24 * 60 * 60) // 14 days back
        }

        // One week further per known future race, e.g. 2 future races give 3 weeks, an offset of
        // 1,814,400 s.
        val lookaheadWeeks = existingFuture.size + 1
        // Two windows of 11 consecutive values each (22 in total), one at startScanSec and one
        // lookaheadWeeks weeks later; these values are used as folder ids.
        val liveIds = (startScanSec..(startScanSec + 10)).toList() +
                      (startScanSec + lookaheadWeeks * 604800..(startScanSec + lookaheadWeeks * 604800 + 10)).toList()

        // Keyed by spec id; specs built here use the board id as id, which matches the
        // "p_rt_10<id>_001" lookup in buildSpecFromEntry.
        val knownSpecsMap = (existingActive + existingFuture).associateBy { it.id }

        // 22 ids split into chunks of 10, 10 and 2, and only each chunk's first id is fetched, so
        // this makes three folder requests.
        val batchChunks = liveIds.chunked(10)
        
        // Returns null for entries without a start date, not on the daily-race playlist, without
        // an id, or more than two ids past the week's baseline.
        suspend fun buildSpecFromEntry(entry: SonyAuthService.EventFolderEntry): DailyRaceSpec? {
            val bDate = entry.parameters?.event?.begin_date ?: 0L
            val eDate = entry.parameters?.event?.end_date ?: 0L
            if (bDate <= 0L) return null

            val bVal: Long
            val eVal: Long
            // Either date above 4,000,000,000 marks both as milliseconds, so both are divided by
            // 1000 to give seconds.
            if (bDate > 4_000_000_000L || eDate > 4_000_000_000L) {
                bVal = bDate / 1000L
                eVal = eDate / 1000L
            } else {
                bVal = bDate
                eVal = eDate
            }

            if (!isDailyRacesPlaylist(bVal)) return null
            // The baseline is the first daily-race event id of that week; the letter comes from
            // the offset to it.
            val baselineId = calculateBaselineEventId(bVal)

            val candId = extractFolderEntryEventId(entry)
            if (candId <= 0) return null
            val offset = candId - baselineId

            // E.g. baseline 5000 and candidate 5002 give offset 2, so "C"; any other offset
            // discards the entry.
            val letter = when (offset) {
                0 -> "A"
                1 -> "B"
                2 -> "C"
                else -> return null
            }

            val dateRangeStr = getDateRangeString(bVal, eVal)

            // An empty parameter object is passed, so track, tyres, laps, start type and category
            // all come from the cached spec with the same board id, or from defaults.
            return buildDailyRaceSpecFromSonyParameter(
                candId = candId,
                letter = letter,
                paramsObj = JsonObject(emptyMap()),
                startSec = bVal,
                endSec = eVal,
                dateRangeStr = dateRangeStr,
                isFuture = false,
                existingSpec = knownSpecsMap["p_rt_10${candId}_001"]
            )
        }

        val batchResults = batchChunks.map { chunk ->
            val batchStartId = chunk.first()
            async {
                // A null folder yields a null result for this chunk, and filterNotNull removes it
                // after awaitAll.
                val fetched = sonyAuthService.fetchEventFolderById(batchStartId.toInt())
                var result: List<DailyRaceSpec>? = null
                if (fetched != null) {
                    val active = mutableListOf<DailyRaceSpec>()
                    val future = mutableListOf<DailyRaceSpec>()
                    for (entry in fetched) {
                        val s = buildSpecFromEntry(entry)
                        if (s != null) {
                            // Running means start <= now < end; everything else, including races
                            // already over, is marked future here.
                            if (s.startSeconds <= nowSec && nowSec < s.endSeconds) {
                                active.add(s.copy(isFuture = false))
                            } else {
                                future.add(s.copy(isFuture = true))
                            }
                        }
                    }
                    // A folder with no usable entries also yields null rather than an empty list.
                    if (active.isNotEmpty() || future.isNotEmpty()) {
                        result = active + future
                    }
                }
                result
            }
        }

        // Chunks are awaited together; dedup by id keeps the first copy, and the split is
        // recomputed on the merged list with the same running test.
        val allResults = batchResults.awaitAll().filterNotNull().flatten()
        val uniqueResults = allResults.distinctBy { it.id }
        val active = uniqueResults.filter { it.startSeconds <= nowSec && nowSec < it.endSeconds }
        val future = uniqueResults.filter { it.startSeconds > nowSec || nowSec >= it.endSeconds }
        active to future
    }

    /**
     * Future anchors are resolved by probing the anchor's id range; for past or current anchors, a
     * fresh live scan is run without cached specs and only its running races are returned.
     */
    private suspend fun resolveDailyRacesForAnchor(
        sonyAuthService: SonyAuthService,
        anchor: WeeklyDailyAnchor,
        knownSpecsByBoardId: Map<String, DailyRaceSpec>
    ): List<DailyRaceSpec> = coroutineScope {
        if (anchor.isFuture) {
            val liveIds = (anchor.ttEventId..anchor.upperBoundEventId).toList()
            
            val batchResults = liveIds.chunked(10).map { chunk ->
                val batchStartId = chunk.first()
                async {
                    val fetched = sonyAuthService.fetchEventFolderById(batchStartId)
                    // If the chunk's first id yields no folder, every id in that chunk is fetched
                    // separately and the folders that come back are merged.
                    fetched ?: run {
                        chunk.map { id ->
                            async { sonyAuthService.fetchEventFolderById(id) }
                        }.mapNotNull { it.await() }.flatten()
                    }
                }
            }

            val allParsed = batchResults.awaitAll().flatten().mapNotNull { entry ->
                val bDate = entry.parameters?.event?.begin_date ?: 0L
                val eDate = entry.parameters?.event?.end_date ?: 0L
                val candId = extractFolderEntryEventId(entry)
                // An entry is kept only if its raw begin_date equals (id − 10001) weeks in
                // seconds, e.g. id 10004 needs 3 × 604800 = 1,814,400. The test runs before the
                // millisecond conversion below.
                val expectedFullDayBegin = ((candId - 10001).coerceAtLeast(0)) * 604800L
                if (bDate != expectedFullDayBegin) return@mapNotNull null

                val bVal: Long
                val eVal: Long
                if (bDate > 4_000_000_000L || eDate > 4_000_000_000L) {
                    bVal = bDate / 1000L
                    eVal = eDate / 1000L
                } else {
                    bVal = bDate
                    eVal = eDate
                }

                // Letters cycle A, B, C from id 10001; e.g. 10004 gives remainder 0, so "A". Ids
                // below 10001, including the 0 returned for a missing id, give a negative
                // remainder and are discarded.
                val letter = when ((candId - 10001) % 3) {
                    0 -> "A"
                    1 -> "B"
                    2 -> "C"
                    else -> return@mapNotNull null
                }

                val dateRangeStr = getDateRangeString(bVal, eVal)
                // Fallback fields come from the entry keyed by the title "Daily Race <letter>" in
                // knownSpecsByBoardId, not by board id.
                buildDailyRaceSpecFromSonyParameter(
                    candId = candId,
                    letter = letter,
                    paramsObj = JsonObject(emptyMap()),
                    startSec = bVal,
                    endSec = eVal,
                    dateRangeStr = dateRangeStr,
                    isFuture = true,
                    existingSpec = knownSpecsByBoardId["Daily Race $letter"]
                )
            }
            
            allParsed.distinctBy { it.id }
        } else {
            // Active daily races are always fetched live from Sony
            val (fetchedActive, _) = fetchLiveDailyRacesSpecsFromSony(sonyAuthService)
            fetchedActive
        }
    }

    /**
     * Accepts a parameter object only if all of these hold: a "p_rt_10" ranking id, no title key
     * and no flyer, no championship data, a course code, and a start type other than
     * "StartAttack". Missing fields pass the title and championship tests but fail the course and
     * start-type tests.
     */
    fun isDailyRaceParameter(paramsObj: JsonObject): Boolean {
        val onlineObj = paramsObj["online"] as? JsonObject
        val boardId = onlineObj?.get("ranking_id")?.jsonPrimitive?.contentOrNull ?: ""
        if (!boardId.startsWith("p_rt_10")) return false

        val evInfo = paramsObj["event"] as? JsonObject
        val titleKey = evInfo?.get("event_title_key")?.jsonPrimitive?.contentOrNull ?: ""
        val flyer = evInfo?.get("flyer_image_path")?.jsonPrimitive?.contentOrNull ?: ""

        val hasNoTitle = titleKey.isBlank()
        val hasNoFlyer = flyer.isBlank()

        if (!(hasNoTitle && hasNoFlyer)) return false

        val champObj = paramsObj["championship"] as? JsonObject
        val roundId = champObj?.get("round_id")?.jsonPrimitive?.intOrNull ?: -1
        val seasonId = champObj?.get("season_id")?.jsonPrimitive?.intOrNull ?: -1
        val totalRaceCount = champObj?.get("total_race_count")?.jsonPrimitive?.intOrNull ?: 0
        val globalRankingId = champObj?.get("global_ranking_id")?.jsonPrimitive?.contentOrNull ?: ""

        // Missing championship values default to -1, -1, 0 and blank, so an absent championship
        // object counts as "not a championship".
        val isNotChampionship = roundId <= 0 && seasonId <= 0 && totalRaceCount <= 0 && globalRankingId.isBlank()

        if (!isNotChampionship) return false

        val trackObj = paramsObj["track"] as? JsonObject
        val courseCode = trackObj?.get("course_code")?.jsonPrimitive?.intOrNull ?: 0
        if (courseCode <= 0) return false

        val raceInfo = paramsObj["race"] as? JsonObject
        val startType = raceInfo?.get("start_type")?.jsonPrimitive?.contentOrNull ?: ""
        if (startType.isBlank() || startType == "StartAttack") return false

        return true
    }

    /**
     * Each field is taken from paramsObj first, then existingSpec, then a fixed default. Callers
     * in this object pass an empty object, so the existing spec or the defaults decide every
     * field.
     */
    suspend fun buildDailyRaceSpecFromSonyParameter(
        candId: Int,
        letter: String,
        paramsObj: JsonObject,
        startSec: Long,
        endSec: Long,
        dateRangeStr: String,
        isFuture: Boolean,
        existingSpec: DailyRaceSpec? = null
    ): DailyRaceSpec {
        // The board id doubles as the spec id, e.g. candId 12345 gives "p_rt_1012345_001".
        val boardId = "p_rt_10${candId}_001"

        val trackObj = paramsObj["track"] as? JsonObject
        val courseCode = trackObj?.get("course_code")?.jsonPrimitive?.intOrNull ?: 0
        
        val fullCourseName = if (courseCode > 0) {
            CourseRepository.getCourseName(courseCode)
        } else {
            existingSpec?.trackName ?: "Gran Turismo Track"
        }
        
        // For a name such as "Track - Layout", the layout is "Layout"; names without " - " fall
        // back to the existing layout, then to "Full Course".
        val trackLayout = if (fullCourseName.contains(" - ")) {
            fullCourseName.substringAfter(" - ")
        } else if (existingSpec != null && existingSpec.trackLayout.isNotBlank()) {
            existingSpec.trackLayout
        } else {
            "Full Course"
        }

        val raceInfo = paramsObj["race"] as? JsonObject
        val regulation = paramsObj["regulation"] as? JsonObject
        // Missing multipliers default to 1, giving "1x"; a missing BoP flag defaults to true.
        val fuelVal = raceInfo?.get("consume_fuel")?.jsonPrimitive?.intOrNull ?: 1
        val tireVal = raceInfo?.get("consume_tire")?.jsonPrimitive?.intOrNull ?: 1
        val useBop = regulation?.get("use_balance_of_power")?.jsonPrimitive?.booleanOrNull ?: true

        val compounds = regulation?.get("compounds") as? JsonArray
        // E.g. tire "Racing" and compounds ["Soft","Medium"] give "Racing: Soft, Medium"; an empty
        // or missing compound list falls back to the tire value alone.
        val tyresAllowed = if (compounds != null && compounds.isNotEmpty()) {
            val tireCat = regulation?.get("tire")?.jsonPrimitive?.contentOrNull ?: ""
            val prefix = if (tireCat.isNotBlank()) "$tireCat: " else ""
            val comps = compounds.joinToString(", ") { it.jsonPrimitive.content }
            "$prefix$comps"
        } else {
            regulation?.get("tire")?.jsonPrimitive?.contentOrNull ?: existingSpec?.requiredTyres ?: "Unspecified"
        }

        // Non-positive lap counts are skipped at each step; the final default is 10 laps for "C"
        // and 5 otherwise.
        val lapsVal = raceInfo?.get("race_limit_laps")?.jsonPrimitive?.intOrNull?.takeIf { it > 0 }
            ?: existingSpec?.laps?.takeIf { it > 0 }
            ?: when (letter) { "C" -> 10; else -> 5 }

        val startTypeStr = raceInfo?.get("start_type")?.jsonPrimitive?.contentOrNull ?: existingSpec?.startType ?: "N/A"

        val categorySetting = regulation?.get("limit_car_settings")?.jsonPrimitive?.contentOrNull
        // A JSON boolean true reads as content "true"; a stored category that is literally "true"
        // or "false" is not reused, and the BoP flag decides instead.
        val categoryStr = when {
            categorySetting == "true" -> "Tuning Restricted"
            existingSpec != null && existingSpec.category.isNotBlank() && existingSpec.category != "false" && existingSpec.category != "true" -> existingSpec.category
            useBop -> "BoP"
            else -> "One-Make / Class"
        }

        val leaderboard = existingSpec?.leaderboard ?: emptyList()

        // A blank range string falls back to the existing spec's range, then to "".
        val dateRange = dateRangeStr.ifBlank { existingSpec?.dateRange ?: "" }

        return DailyRaceSpec(
            id = boardId,
            title = "Daily Race $letter",
            category = categoryStr,
            trackName = fullCourseName,
            trackLayout = trackLayout,
            laps = lapsVal,
            fuelMultiplier = "${fuelVal}x",
            tyreMultiplier = "${tireVal}x",
            requiredTyres = tyresAllowed,
            bop = useBop,
            startType = startTypeStr,
            boardId = boardId,
            leaderboard = leaderboard,
            dateRange = dateRange,
            startSeconds = startSec,
            endSeconds = endSec,
            isFuture = isFuture
        )
    }

    /**
     * The manifest is saved only when at least one race is running, so a scan that finds only
     * future or ended races leaves the cache untouched.
     */
    private suspend fun fetchLiveDailyRacesFromSony(sonyAuthService: SonyAuthService): List<BackendEventDto> {
        val (fetchedActive, fetchedFuture) = fetchLiveDailyRacesSpecsFromSony(sonyAuthService)
        if (fetchedActive.isNotEmpty()) {
            GtSportCacheManager.saveDailyRacesManifest(fetchedActive, fetchedFuture)
        }
        return fetchedActive.map { it.toBackendEventDto(isFutureEvent = false) } + fetchedFuture.map { it.toBackendEventDto(isFutureEvent = true) }
    }

    private suspend fun fetchLiveTimeTrialsFromSony(sonyAuthService: SonyAuthService): List<BackendEventDto> {
        // A null folder ends discovery with no time trials and nothing cached.
        val folderEvents = sonyAuthService.fetchEventFolder(folderId = 249, offset = 6) ?: return emptyList()
        
        val currentUnixSec = getCurrentTimeMillis() / 1000
        // Dates are compared as seconds, with both ends inclusive; an event missing both dates
        // (0..0) never matches a current time.
        val activeEvents = folderEvents.filter { evt ->
            val bDate = evt.parameters?.event?.begin_date ?: 0L
            val eDate = evt.parameters?.event?.end_date ?: 0L
            currentUnixSec in bDate..eDate
        }

        val list = mutableListOf<BackendEventDto>()
        val specsToCache = mutableListOf<TimeTrialSpec>()
        activeEvents.forEachIndexed { index, evt ->
            val params = evt.parameters
            val ev = params?.event
            val onlineInfo = params?.online
            val boardId = onlineInfo?.ranking_id ?: ""
            // Prefers the digits after "p_rt_10", e.g. "p_rt_1012345_001" gives "12345". Failing
            // that, it takes a full "10" plus five digits match, and finally the whole board id.
            val extId = Regex("p_rt_10(\\d+)_").find(boardId)?.groupValues?.getOrNull(1) 
                ?: Regex("10(\\d{5})").find(boardId)?.groupValues?.getOrNull(0) 
                ?: boardId
            // "12345" becomes "1012345", while a value already starting with "10" is kept
            // unchanged. A blank board id ends up as "10".
            val id = if (extId.startsWith("10")) extId else "10$extId"

            val trackInfo = params?.track
            val trackName = trackInfo?.course_code?.takeIf { it > 0 }?.let { CourseRepository.getCourseName(it) } ?: "Gran Turismo Track"
            
            val regulation = params?.regulation
            val compounds = regulation?.compounds ?: emptyList()
            val tireCat = regulation?.tire ?: ""
            val reqTyres = if (compounds.isNotEmpty()) {
                "$tireCat (${compounds.joinToString(", ")})"
            } else if (tireCat.isNotBlank()) {
                tireCat
            } else "Racing: Soft"
            // Unlike daily races, a missing BoP flag defaults to false here.
            val useBop = regulation?.use_balance_of_power ?: false
            
            // The generic title key is numbered by position among the active events, e.g. the
            // third becomes "Time Trial Challenge #3".
            val title = when {
                !ev?.event_title_key.isNullOrBlank() -> {
                    if (ev?.event_title_key == "OnlineTA_General_Title") {
                        "Time Trial Challenge #${index + 1}"
                    } else {
                        ev?.event_title_key ?: ""
                    }
                }
                else -> "Time Trial Challenge"
            }

            val startSec = ev?.begin_date ?: 0L
            val endSec = ev?.end_date ?: 0L
            val resolvedId = id
            // resolvedId starts with "10", so events with a blank board id are still listed, under
            // id "10".
            if (boardId.isNotBlank() || resolvedId.isNotBlank()) {
                list.add(
                    BackendEventDto(
                        eventId = resolvedId,
                        eventType = "TIME_TRIAL",
                        boardId = boardId,
                        trackName = trackName,
                        tyres = reqTyres,
                        bopEnabled = useBop,
                        isActive = true,
                        isFuture = false,
                        startTime = if (startSec > 0L) startSec.toString() else null,
                        endTime = if (endSec > 0L) endSec.toString() else null
                    )
                )
                specsToCache.add(
                    TimeTrialSpec(
                        id = boardId.ifBlank { "active_tt_$index" },
                        title = title,
                        category = "Lap Time Challenge",
                        carRestriction = "Specified Event Vehicle",
                        trackName = trackName,
                        bronzeTarget = "Top 10% Target",
                        silverTarget = "Top 5% Target",
                        goldTarget = "Top 3% Target",
                        expiryDate = "Active",
                        boardId = boardId,
                        leaderboard = emptyList(),
                        tiresAllowed = reqTyres,
                        bop = if (useBop) "Enabled" else "Disabled",
                        expirySeconds = endSec,
                        startSeconds = startSec
                    )
                )
            }
        }
        // Nothing is saved when no time trial is active.
        if (specsToCache.isNotEmpty()) {
            GtSportCacheManager.saveTimeTrialsManifest(specsToCache)
        }
        return list
    }
}
