/*
 * Runs a background loop that, while a game access token exists, registers discovered events and
 * then asks the backend for one leaderboard page lease, reads that page from the game and submits
 * it with each entry's gap to P1. start launches the loop on a shared scope, and runOnce returns
 * how long to wait before the next round: 1 second after a submit, otherwise IDLE_SECONDS or the
 * backend's retry hint. Each backend request made here adds the stored session token as a bearer
 * header when one exists. The two public submit helpers post data that screens already hold,
 * outside any lease.
 */
package com.garnonex.pitcrewhub.gtstats

import com.garnonex.pitcrewhub.auth.SonyAuthService
import com.garnonex.pitcrewhub.getHttpClient
import com.garnonex.pitcrewhub.readSessionToken
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Shares leaderboard reading with the backend: it registers the live events it discovers (at most
 * every 30 minutes), leases leaderboard pages the backend asks for, reads them from the game and
 * submits them, and passes on the pages and own ranks that the screens read anyway.
 */
object CrowdsourcedSyncWorker {
    private const val BACKEND_API = "https://backend.example/api/gtstats"
    private const val IDLE_SECONDS = 300L

    /**
     * SupervisorJob keeps the scope usable after a launched job fails, so start can launch a new
     * loop later.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    private var job: Job? = null

    /** Starts the loop once; later calls while it runs do nothing. */
    fun start(sonyAuthService: SonyAuthService) {
        // Only the stored job is checked: once the loop has ended, a new call starts a fresh one.
        if (job?.isActive == true) return
        job = scope.launch {
            while (isActive) {
                // An exception in a round is logged and turned into the idle wait, so one failing
                // request does not end the loop.
                val waitSeconds = try {
                    runOnce(sonyAuthService)
                } catch (e: Exception) {
                    println("CrowdsourcedSyncWorker error: ${e.message}")
                    IDLE_SECONDS
                }
                // The wait is in seconds, so 300 becomes 300000 ms.
                delay(waitSeconds * 1000L)
            }
        }
    }

    /** One round: discovery, then one lease. Returns the seconds to wait before the next round. */
    suspend fun runOnce(sonyAuthService: SonyAuthService): Long {
        // Without a game token no page can be read, so the round ends before contacting the
        // backend.
        if (sonyAuthService.getAccessToken() == null) return IDLE_SECONDS
        if (EventDiscoveryService.canSubmitUnleasedDiscovery()) {
            val events = EventDiscoveryService.discoverActiveEvents(sonyAuthService)
            if (events.isNotEmpty()) registerLiveTimeTrials(sonyAuthService, events)
        }
        // A non-success status ends the round with the idle wait; a body that cannot be parsed
        // throws and is caught by the loop in start.
        val lease = getHttpClient().get("$BACKEND_API/sync/lease") { backendAuth() }
            .takeIf { it.status.isSuccess() }?.body<SyncWorkLeaseResponse>() ?: return IDLE_SECONDS
        val boardId = lease.boardId
        // When there is no work, no task id or no board, the round waits for the backend's
        // retryAfterSeconds if given, else 300 s.
        if (!lease.hasWork || lease.taskId == null || boardId.isNullOrBlank()) {
            return lease.retryAfterSeconds?.toLong() ?: IDLE_SECONDS
        }
        val page = lease.page ?: 0
        // If the game read returns null, nothing is submitted and the round waits the idle time.
        val entries = sonyAuthService.fetchLiveLeaderboard(boardId, page, false) ?: return IDLE_SECONDS
        // Deltas need the leader's score, which is the first entry of page 0. For a later page
        // this costs a second read, and a missing leader gives 0, which leaves delta and
        // percentage null.
        val p1Score = if (page == 0) {
            entries.firstOrNull()?.score ?: 0L
        } else {
            sonyAuthService.fetchLiveLeaderboard(boardId, 0, false)?.firstOrNull()?.score ?: 0L
        }
        submit(
            SyncWorkSubmitRequest(
                taskId = lease.taskId,
                eventId = lease.eventId ?: boardId,
                boardId = boardId,
                page = page,
                pageCount = lease.pageCount ?: 1,
                entries = entries.map { it.toLeaderboardEntryDto(p1Score) }
            )
        )
        // After a submit the next round starts in 1 s, so leased work is taken quickly.
        return 1L
    }

    /** A page that a screen read from the game, passed on unleased. */
    suspend fun submitLiveRankingEntries(boardId: String, pageIndex: Int, entries: List<SonyAuthService.RankingEntry>) {
        if (entries.isEmpty()) return
        // The leader comes from cached page 0 of this board, expired cache allowed, with its time
        // string parsed to ms. Failing that, this page's first score is used, which is the leader
        // only when pageIndex is 0.
        val p1Score = GtSportCacheManager.loadTimeTrialRanks(boardId, 0, true)?.entries?.firstOrNull()
            ?.let { parseLapTimeToMs(it.timeStr) } ?: entries.first().score
        // Sent with an empty taskId, since no lease asked for this page, and with the board id as
        // event id.
        submit(SyncWorkSubmitRequest("", boardId, boardId, pageIndex, entries = entries.map { it.toLeaderboardEntryDto(p1Score) }))
    }

    /** The active driver's own rank on a board. */
    suspend fun submitUserActiveRank(
        eventId: String,
        rank: Int,
        driverKey: String,
        driverName: String,
        country: String,
        timeMs: Int,
        carId: String,
        carName: String,
        deltaMs: Int,
        percentageVsP1: Double,
        updateDate: String?
    ) {
        getHttpClient().post("$BACKEND_API/ranks") {
            backendAuth()
            contentType(ContentType.Application.Json)
            // boardId repeats eventId, and a blank country is sent as null.
            setBody(
                DriverActiveRankDto(
                    eventId = eventId, boardId = eventId, rank = rank, driverId = driverKey, driverName = driverName,
                    lapTimeMs = timeMs, carId = carId, carName = carName, deltaToP1Ms = deltaMs,
                    percentageToP1 = percentageVsP1, updateTime = updateDate, p1Nationality = country.ifBlank { null }
                )
            )
        }
    }

    private suspend fun submit(request: SyncWorkSubmitRequest): SyncWorkSubmitResponse? {
        val response = getHttpClient().post("$BACKEND_API/sync/submit") {
            backendAuth()
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        return if (response.status.isSuccess()) response.body() else null
    }

    /**
     * With no session token the request goes out without an Authorization header.
     */
    private suspend fun HttpRequestBuilder.backendAuth() {
        readSessionToken()?.let { header(HttpHeaders.Authorization, "Bearer $it") }
    }

    /**
     * Example: score 61500 with p1Score 60000 gives a delta of 1500 and 102.5%; with p1Score 0
     * both are null. Missing user fields become empty strings and a missing car code becomes "0".
     */
    private fun SonyAuthService.RankingEntry.toLeaderboardEntryDto(p1Score: Long) = LeaderboardEntryDto(
        rank = display_rank,
        driverId = user?.np_online_id ?: "",
        driverName = user?.nick_name ?: "",
        driverCountry = user?.country_code ?: "",
        lapTimeMs = score.toInt(),
        carId = (ranking_stats?.car_code ?: 0).toString(),
        deltaToP1Ms = if (p1Score > 0L) (score - p1Score).toInt() else null,
        percentageToP1 = if (p1Score > 0L) score.toDouble() / p1Score * 100.0 else null,
        updateTime = update_time
    )
}
