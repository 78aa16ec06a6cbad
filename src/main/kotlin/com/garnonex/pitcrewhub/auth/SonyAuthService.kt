/*
 * Talks to two HTTP services: the game's stats API, sent the bearer access token kept in the
 * DataStore, and the app backend, sent the separate token from readSessionToken. Sign-in trades a
 * browser JSESSIONID for a token in saveJsessionId, which stores it in the shared session slot and
 * under the driver's own keys; setActiveUserId later copies a driver's own token back into that
 * slot. fetchDriverStats caches each month's stats in memory and writes them to the local database
 * through storeStats, and refreshLiveStats then forwards them to the backend through
 * syncStatsWithBackend. The two top-level extension functions turn a backend profile into the
 * game's reply shapes, so either source fills the same types.
 */
package com.garnonex.pitcrewhub.auth

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.garnonex.pitcrewhub.data.PlayerProfileEntity
import com.garnonex.pitcrewhub.data.PlayerStatsHistoryEntity
import com.garnonex.pitcrewhub.data.getAppDatabase
import com.garnonex.pitcrewhub.getDataStore
import com.garnonex.pitcrewhub.getHttpClient
import com.garnonex.pitcrewhub.gtstats.BackendEventDto
import com.garnonex.pitcrewhub.gtstats.EventRegistrationRequest
import com.garnonex.pitcrewhub.readSessionToken
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.flow.first
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Builds a StatsResponse from the backend's flat fields, mirroring the mapping
 * syncStatsWithBackend does in the other direction.
 */
fun SonyAuthService.BackendProfileDto.toStatsResponse(): SonyAuthService.StatsResponse {
    // Sport race entries appear only if some daily or ws count is positive; with all counts zero,
    // the average ranks are dropped too.
    val sportRaceStats =
        if (
            dailyRaceCount > 0 ||
            wsRaceCount > 0 ||
            dailyWinCount > 0 ||
            wsWinCount > 0 ||
            dailyTop5Count > 0 ||
            wsTop5Count > 0 ||
            dailyPoleCount > 0 ||
            wsPoleCount > 0
        ) {
            // Both entries are built together, so a single positive count, such as dailyRaceCount
            // = 3 with every ws count 0, still yields a type 2 entry of zeros with 0.0 average
            // ranks.
            listOf(
                SonyAuthService.SportRaceStatsEntry(
                    type = 1,
                    race = dailyRaceCount,
                    win = dailyWinCount,
                    top5 = dailyTop5Count,
                    pole = dailyPoleCount,
                    average_qualify_rank = dailyAvgQualifyRank,
                    average_rank = dailyAvgRank
                ),
                SonyAuthService.SportRaceStatsEntry(
                    type = 2,
                    race = wsRaceCount,
                    win = wsWinCount,
                    top5 = wsTop5Count,
                    pole = wsPoleCount,
                    average_qualify_rank = wsAvgQualifyRank,
                    average_rank = wsAvgRank
                )
            )
        } else {
            emptyList()
        }

    // The first positional argument is the stats list of DR readings, left empty because a backend
    // profile carries no history; garageSize becomes buy_car_count and collectorLevel becomes
    // driver_level.
    return SonyAuthService.StatsResponse(
        emptyList(),
        user = SonyAuthService.UserStatsDetails(
            user_id = effectiveUserId,
            nick_name = nickname,
            np_online_id = npOnlineId,
            driver_rating = driverRating,
            dr_point_ratio = drPointRatio,
            sportsmanship_rating = sportsmanshipRating
        ),
        sports_mode = SonyAuthService.SportsModeDetails(
            clean_race_count = cleanRaceCount,
            fastest_lap_count = fastestLapCount,
            pole_position_count = polePositionCount,
            race_count = raceCount,
            win_count = winCount
        ),
        car_life = SonyAuthService.CarLifeDetails(
            buy_car_count = garageSize
        ),
        driving = SonyAuthService.DrivingDetails(
            driving_distance = distance,
            driving_time = seatTime
        ),
        game_play = SonyAuthService.GamePlayDetails(
            credit_amount = credits
        ),
        profile = SonyAuthService.ProfileDetailsStats(
            driver_level = collectorLevel,
            license = license
        ),
        sport_race_stats = sportRaceStats
    )
}

/**
 * Only identity fields carry over: profileDetails is always a pair of nulls, and userId falls back
 * to npOnlineId through effectiveUserId.
 */
fun SonyAuthService.BackendProfileDto.toUserProfileResponse(): SonyAuthService.UserProfileResponse =
    SonyAuthService.UserProfileResponse(
        userId = effectiveUserId,
        nickname = nickname,
        onlineId = npOnlineId,
        profileDetails = SonyAuthService.ProfileDetails(null, null)
    )

/**
 * The game's stats API (sign-in, driver stats, events, rankings) and the app backend's copies of
 * them. Credentials live in the DataStore: the session token, and a token per signed-in driver.
 */
class SonyAuthService(private val dataStore: DataStore<Preferences> = getDataStore()) {
    // Public, unlike the other keys; it names the driver read when callers pass no userId, and
    // setActiveUserId may point it at a driver whose own token has expired.
    val ACTIVE_USER_ID = stringPreferencesKey("sony_active_user_id")
    // The session slot: the token put in every game request's Authorization header, with its
    // expiry in epoch seconds.
    private val ACCESS_TOKEN = stringPreferencesKey("sony_access_token")
    private val TOKEN_EXPIRES_AT = longPreferencesKey("sony_token_expires_at")
    // Written and removed here, and only checked for presence by hasSavedSessionOrCredentials; its
    // value is never read back.
    private val JSESSION_ID = stringPreferencesKey("sony_jsessionid")
    // Per-driver copies of token and expiry, with userId embedded in the key name, so a driver
    // whose copy is still valid can be switched back to without a new sign-in.
    private fun driverTokenKey(userId: String) = stringPreferencesKey("sony_access_token_$userId")
    private fun driverExpiryKey(userId: String) = longPreferencesKey("sony_token_expires_at_$userId")

    // In memory only, keyed by fetchDriverStats as userId:year:month; it lives as long as this
    // instance and only clearSession empties it, so a newer reply needs forceRefresh.
    private val statsCache = mutableMapOf<String, StatsResponse>()

    // The game's stats reply. Property names match the JSON's snake_case keys, so renaming one
    // changes what is decoded, and each default fills in for a key the reply leaves out.
    @Serializable
    data class StatsResponse(
        val stats: List<StatEntry> = emptyList(),
        val user: UserStatsDetails? = null,
        val sports_mode: SportsModeDetails? = null,
        val car_life: CarLifeDetails? = null,
        val driving: DrivingDetails? = null,
        val game_play: GamePlayDetails? = null,
        val profile: ProfileDetailsStats? = null,
        val sport_race_stats: List<SportRaceStatsEntry> = emptyList()
    )

    /** One DR reading of a day; entry_type is FIRST or LAST of that day. */
    @Serializable
    data class StatEntry(
        val date: String = "",
        val driver_rating: Int = 0,
        val dr_point_ratio: Float = 0f,
        val safety_rating: Int = 0,
        val race_count: Int = 0,
        val entry_type: String? = null
    )

    // A blank user_id makes storeStats skip saving the whole reply.
    @Serializable
    data class UserStatsDetails(
        val user_id: String = "",
        val nick_name: String = "",
        val np_online_id: String = "",
        val driver_rating: Int = 0,
        val dr_point_ratio: Float = 0f,
        val sportsmanship_rating: Int = 0
    )

    // Career totals in sport mode, flattened into the profile entity and into BackendProfileDto.
    @Serializable
    data class SportsModeDetails(
        val clean_race_count: Int = 0,
        val fastest_lap_count: Int = 0,
        val pole_position_count: Int = 0,
        val race_count: Int = 0,
        val win_count: Int = 0
    )

    @Serializable
    data class CarLifeDetails(val buy_car_count: Int = 0)

    @Serializable
    data class DrivingDetails(val driving_distance: Long = 0L, val driving_time: Long = 0L)

    @Serializable
    data class GamePlayDetails(val credit_amount: Long = 0L)

    // Defaults of 1 match the fallbacks storeStats and syncStatsWithBackend use when the profile
    // section is absent.
    @Serializable
    data class ProfileDetailsStats(val driver_level: Int = 1, val license: Int = 1)

    /** type 1 is daily races (sport mode), type 2 the World Series. */
    @Serializable
    data class SportRaceStatsEntry(
        val type: Int = 0,
        val race: Int = 0,
        val win: Int = 0,
        val top5: Int = 0,
        val pole: Int = 0,
        val average_qualify_rank: Double = 0.0,
        val average_rank: Double = 0.0
    )

    // Uses camelCase keys, unlike the stats classes, so it decodes a differently shaped reply.
    @Serializable
    data class UserProfileResponse(
        val userId: String = "",
        val nickname: String = "",
        val onlineId: String = "",
        val profileDetails: ProfileDetails? = null
    )

    @Serializable
    data class ProfileDetails(val makerId: String? = null, val region: String? = null)

    /** A driver as the game lists them: in rankings and in follower lists. */
    @Serializable
    data class FollowerUser(
        val user_id: String = "",
        val nick_name: String = "",
        val np_online_id: String = "",
        val country_code: String = ""
    )

    @Serializable
    data class RankingStats(val car_code: Int = 0)

    /** score is the lap time in milliseconds. */
    @Serializable
    data class RankingEntry(
        val display_rank: Int = 0,
        val score: Long = 0L,
        val user: FollowerUser? = null,
        val ranking_stats: RankingStats? = null,
        val update_time: String? = null
    )

    // The backend wraps a board page in an object, while the game's board endpoint is decoded as a
    // bare list of entries.
    @Serializable
    data class LeaderboardResult(val entries: List<RankingEntry> = emptyList())

    @Serializable
    data class EventInfo(
        val begin_date: Long = 0L,
        val end_date: Long = 0L,
        val event_title_key: String? = null,
        val track_name: String? = null,
        val car_restriction: String? = null,
        val category: String? = null
    )

    @Serializable
    data class OnlineInfo(val ranking_id: String? = null)

    @Serializable
    data class TrackInfo(val course_code: Int = 0)

    @Serializable
    data class RegulationInfo(
        val compounds: List<String>? = null,
        val tire: String? = null,
        val use_balance_of_power: Boolean? = null
    )

    // Every section is nullable, so parameter JSON lacking a section still decodes.
    @Serializable
    data class EventParameters(
        val event: EventInfo? = null,
        val online: OnlineInfo? = null,
        val track: TrackInfo? = null,
        val regulation: RegulationInfo? = null
    )

    @Serializable
    data class EventFolderEntry(val event_id: Int = 0, val parameters: EventParameters? = null)

    /** What the game answers for a browser session cookie. */
    @Serializable
    data class SessionResponse(val user_id: String, val access_token: String, val expires_at: Long)

    /** A driver's stats as the app backend keeps them. */
    @Serializable
    data class BackendProfileDto(
        val userId: String = "",
        val nickname: String = "",
        val npOnlineId: String = "",
        val driverRating: Int = 0,
        val drPointRatio: Float = 0f,
        val sportsmanshipRating: Int = 0,
        val cleanRaceCount: Int = 0,
        val fastestLapCount: Int = 0,
        val polePositionCount: Int = 0,
        val raceCount: Int = 0,
        val winCount: Int = 0,
        val garageSize: Int = 0,
        val distance: Long = 0L,
        val seatTime: Long = 0L,
        val credits: Long = 0L,
        val collectorLevel: Int = 1,
        val license: Int = 1,
        val dailyRaceCount: Int = 0,
        val dailyWinCount: Int = 0,
        val dailyTop5Count: Int = 0,
        val dailyPoleCount: Int = 0,
        val dailyAvgQualifyRank: Double = 0.0,
        val dailyAvgRank: Double = 0.0,
        val wsRaceCount: Int = 0,
        val wsWinCount: Int = 0,
        val wsTop5Count: Int = 0,
        val wsPoleCount: Int = 0,
        val wsAvgQualifyRank: Double = 0.0,
        val wsAvgRank: Double = 0.0,
        val updatedAt: String? = null
    ) {
        // A whitespace-only userId also counts as blank, so npOnlineId is used; if both are blank
        // the result is blank.
        val effectiveUserId: String get() = userId.ifBlank { npOnlineId }
        // updatedAt must be an instant text that Instant.parse accepts; a null or unparseable
        // value gives 0 instead of throwing.
        val effectiveUpdatedAtMillis: Long
            get() = updatedAt?.let { runCatching { java.time.Instant.parse(it).toEpochMilli() }.getOrNull() } ?: 0L
    }

    // syncStatsWithBackend fills the first six fields positionally, so timestamp stays null for
    // entries sent from here.
    @Serializable
    data class BackendHistoryEntry(
        val date: String = "",
        val driverRating: Int = 0,
        val drPointRatio: Float = 0f,
        val sportsmanshipRating: Int = 0,
        val raceCount: Int = 0,
        val entryType: String? = null,
        val timestamp: String? = null
    )

    @Serializable
    data class StatsSyncRequest(val profile: BackendProfileDto, val history: List<BackendHistoryEntry>)

    // expiresAt carries the same epoch seconds stored under TOKEN_EXPIRES_AT.
    @Serializable
    data class CredentialsSyncRequest(val userId: String, val accessToken: String, val expiresAt: Long)

    // --- Session -----------------------------------------------------------------------------

    /** The session's access token, or null when there is none or it has expired. */
    suspend fun getAccessToken(): String? {
        /**
         * first() takes one snapshot of the preferences and stops collecting.
         */
        val prefs = dataStore.data.first()
        val token = prefs[ACCESS_TOKEN] ?: return null
        /**
         * Expiry is kept in seconds, so the clock's milliseconds are divided by 1000 first; with
         * no expiry saved the default 0 makes the token count as expired. Example: expiry 1000 and
         * now 1000.5 s gives 1000 > 1000, false, so null.
         */
        return if ((prefs[TOKEN_EXPIRES_AT] ?: 0L) > System.currentTimeMillis() / 1000L) token else null
    }

    // A stored but expired token gives false here, while hasSavedSessionOrCredentials still
    // reports true.
    suspend fun checkExistingSession(): Boolean = getAccessToken() != null

    /** True when a token or a session cookie was ever saved, expired or not. */
    suspend fun hasSavedSessionOrCredentials(): Boolean {
        val prefs = dataStore.data.first()
        return prefs[ACCESS_TOKEN] != null || prefs[JSESSION_ID] != null
    }

    // May name a driver with no valid token, since setActiveUserId sets it unconditionally.
    suspend fun getUserId(): String? = dataStore.data.first()[ACTIVE_USER_ID]

    /** expiresAt is in epoch seconds. The driver becomes the active one and owns the session. */
    suspend fun saveRawCredentials(userId: String, accessToken: String, expiresAt: Long) {
        // A single DataStore edit applies all five writes together, so readers never see one
        // driver's session token paired with another driver's ACTIVE_USER_ID.
        dataStore.edit { prefs ->
            prefs[ACCESS_TOKEN] = accessToken
            prefs[TOKEN_EXPIRES_AT] = expiresAt
            prefs[driverTokenKey(userId)] = accessToken
            prefs[driverExpiryKey(userId)] = expiresAt
            prefs[ACTIVE_USER_ID] = userId
        }
    }

    /** Trades the browser's JSESSIONID for a token; returns the token, or null if the game refused it. */
    suspend fun saveJsessionId(jsessionId: String): String? {
        // A non-success status or any exception returns null before anything is written, so a
        // refused cookie leaves the previous session as it was.
        val session = try {
            val response = getHttpClient().post("$GAME_API/session") {
                header(HttpHeaders.Cookie, "JSESSIONID=$jsessionId")
            }
            if (!response.status.isSuccess()) return null
            // SessionResponse has no defaults, so a reply lacking any of its three fields throws
            // while decoding and ends in the catch.
            response.body<SessionResponse>()
        } catch (e: Exception) {
            println("SonyAuthService saveJsessionId error: ${e.message}")
            return null
        }
        // The cookie is kept only once the exchange has succeeded.
        dataStore.edit { it[JSESSION_ID] = jsessionId }
        saveRawCredentials(session.user_id, session.access_token, session.expires_at)
        return session.access_token
    }

    /** Removes the session and the token of the driver who holds it. */
    suspend fun clearSession() {
        // Emptying the cache first keeps the signed-out driver's stats from being served to
        // whoever signs in next.
        statsCache.clear()
        // Only the active driver's own token copies are removed; other drivers' copies stay, and
        // setActiveUserId can still restore them.
        dataStore.edit { prefs ->
            prefs[ACTIVE_USER_ID]?.let { userId ->
                prefs.remove(driverTokenKey(userId))
                prefs.remove(driverExpiryKey(userId))
            }
            prefs.remove(ACCESS_TOKEN)
            prefs.remove(TOKEN_EXPIRES_AT)
            prefs.remove(JSESSION_ID)
            prefs.remove(ACTIVE_USER_ID)
        }
    }

    suspend fun logout() = clearSession()

    // Checks the driver's own copy rather than the session slot, with the same seconds comparison
    // as getAccessToken.
    suspend fun isDriverSessionValid(userId: String): Boolean {
        val prefs = dataStore.data.first()
        return prefs[driverTokenKey(userId)] != null &&
            (prefs[driverExpiryKey(userId)] ?: 0L) > System.currentTimeMillis() / 1000L
    }

    /** A driver with a valid token of their own takes over the session; others are read with it. */
    suspend fun setActiveUserId(userId: String) {
        // ACTIVE_USER_ID changes even when the driver's token is missing or expired; the previous
        // token then stays in the session slot and later requests for this driver are sent with
        // it.
        dataStore.edit { prefs ->
            prefs[ACTIVE_USER_ID] = userId
            val token = prefs[driverTokenKey(userId)]
            val expiresAt = prefs[driverExpiryKey(userId)] ?: 0L
            // Strictly greater: with expiry 5000 s and now 4999 s the token is copied, while at
            // 5000 s the slot keeps the old token.
            if (token != null && expiresAt > System.currentTimeMillis() / 1000L) {
                prefs[ACCESS_TOKEN] = token
                prefs[TOKEN_EXPIRES_AT] = expiresAt
            }
        }
    }

    // --- The game's API ----------------------------------------------------------------------

    private suspend fun HttpRequestBuilder.gameAuth() {
        // With no valid session token no header is added, and the request is sent unauthenticated
        // instead of failing here.
        getAccessToken()?.let { header(HttpHeaders.Authorization, "Bearer $it") }
    }

    /** The month's stats of targetUserId (the active driver when null); null when refused or failed. */
    suspend fun fetchDriverStats(
        year: Int,
        month: Int,
        targetUserId: String? = null,
        forceRefresh: Boolean = false
    ): StatsResponse? {
        // With no target given and no active driver, this returns null without any request.
        val userId = targetUserId ?: getUserId() ?: return null
        val cacheKey = "$userId:$year:$month"
        // A cache hit returns at once, with no network call and no database write.
        if (!forceRefresh) statsCache[cacheKey]?.let { return it }
        return try {
            val response = getHttpClient().get("$GAME_API/user/$userId/stats") {
                gameAuth()
                parameter("year", year)
                parameter("month", month)
            }
            if (!response.status.isSuccess()) return null
            response.body<StatsResponse>().also {
                // The entry is cached before storeStats runs; if storeStats throws, this call
                // returns null, but the next call without forceRefresh returns the cached stats.
                statsCache[cacheKey] = it
                storeStats(it)
            }
        } catch (e: Exception) {
            println("SonyAuthService fetchDriverStats error: ${e.message}")
            null
        }
    }

    /** Keeps the driver's profile in player_profile and the month's DR readings in player_stats_history. */
    private suspend fun storeStats(stats: StatsResponse) {
        // A reply without a usable user_id is skipped silently; missing sections fall back to 0,
        // or to 1 for level and license.
        val user = stats.user?.takeIf { it.user_id.isNotBlank() } ?: return
        val sports = stats.sports_mode
        // find takes the first entry of each type, so with duplicates the first one wins, and a
        // missing entry stores zeros.
        val daily = stats.sport_race_stats.find { it.type == 1 }
        val ws = stats.sport_race_stats.find { it.type == 2 }
        val now = System.currentTimeMillis()
        val dao = getAppDatabase().playerStatsDao()
        dao.insertProfile(
            PlayerProfileEntity(
                userId = user.user_id, nickname = user.nick_name, npOnlineId = user.np_online_id,
                driverRating = user.driver_rating, drPointRatio = user.dr_point_ratio,
                sportsmanshipRating = user.sportsmanship_rating,
                collectorLevel = stats.profile?.driver_level ?: 1, license = stats.profile?.license ?: 1,
                garageSize = stats.car_life?.buy_car_count ?: 0, credits = stats.game_play?.credit_amount ?: 0L,
                distance = stats.driving?.driving_distance ?: 0L, seatTime = stats.driving?.driving_time ?: 0L,
                cleanRaceCount = sports?.clean_race_count ?: 0, fastestLapCount = sports?.fastest_lap_count ?: 0,
                polePositionCount = sports?.pole_position_count ?: 0, winCount = sports?.win_count ?: 0,
                raceCount = sports?.race_count ?: 0, timestampUtc = now,
                dailyRaceCount = daily?.race ?: 0, dailyWinCount = daily?.win ?: 0, dailyTop5Count = daily?.top5 ?: 0,
                dailyPoleCount = daily?.pole ?: 0, dailyAvgQualifyRank = daily?.average_qualify_rank ?: 0.0,
                dailyAvgRank = daily?.average_rank ?: 0.0,
                wsRaceCount = ws?.race ?: 0, wsWinCount = ws?.win ?: 0, wsTop5Count = ws?.top5 ?: 0,
                wsPoleCount = ws?.pole ?: 0, wsAvgQualifyRank = ws?.average_qualify_rank ?: 0.0,
                wsAvgRank = ws?.average_rank ?: 0.0
            )
        )
        // Readings with a blank date are dropped and a missing entry_type is stored as FIRST;
        // history rows are keyed by np_online_id while the profile row uses user_id.
        dao.insertHistory(stats.stats.filter { it.date.isNotBlank() }.map {
            PlayerStatsHistoryEntity(
                it.date, user.np_online_id, it.entry_type ?: "FIRST",
                it.driver_rating, it.dr_point_ratio, it.safety_rating, it.race_count, now
            )
        })
    }

    // Like fetchDriverStats, falls back to the active driver and gives null when there is none.
    suspend fun fetchUserProfile(targetUserId: String? = null): UserProfileResponse? {
        val userId = targetUserId ?: getUserId() ?: return null
        return gameGet("user/$userId/profile")
    }

    /** Fetches the stats afresh and hands them to the backend; true when the game answered. */
    suspend fun refreshLiveStats(userId: String): Boolean {
        // The device's current date in its default time zone picks the month to fetch.
        val now = java.time.LocalDate.now()
        val stats = fetchDriverStats(now.year, now.monthValue, userId, forceRefresh = true) ?: return false
        // A missing profile still returns true, because the stats were already fetched and stored;
        // only the backend sync is skipped.
        val profile = fetchUserProfile(userId) ?: return true
        try {
            // Sync errors are logged and swallowed, so they never change the result.
            syncStatsWithBackend(profile, stats, stats.stats)
        } catch (e: Exception) {
            println("SonyAuthService refreshLiveStats sync error: ${e.message}")
        }
        return true
    }

    /** The drivers userId follows, or with followers = true the ones following userId. */
    suspend fun fetchFollowUsers(userId: String, followers: Boolean): List<FollowerUser>? =
        gameGet("user/$userId/${if (followers) "followers" else "following"}")

    // offset is written into the path string instead of being added with parameter().
    suspend fun fetchEventFolder(folderId: Int, offset: Int): List<EventFolderEntry>? =
        gameGet("event/folder/$folderId?offset=$offset")

    /** The folder of events that starts at eventId. */
    suspend fun fetchEventFolderById(eventId: Int): List<EventFolderEntry>? =
        gameGet("event/$eventId/folder")

    suspend fun fetchEventParameterJson(eventId: Int): JsonObject? =
        gameGet("event/$eventId/parameter")

    suspend fun fetchUserRanking(boardId: String, userId: String): RankingEntry? =
        gameGet("ranking/$boardId/user/$userId")

    /** A page of the live board; with shareWithBackend the page also goes to the crowdsourced sync. */
    suspend fun fetchLiveLeaderboard(boardId: String, page: Int, shareWithBackend: Boolean = true): List<RankingEntry>? =
        gameGet<List<RankingEntry>>("ranking/$boardId?page=$page")?.also {
            // Each page is shared right after it arrives, before the caller gets it, and also when
            // resolveLiveLeaderboard fetches it.
            if (shareWithBackend) opportunisticSyncLiveEntries(boardId, page, it)
        }

    /** The whole live board, page after page, up to the first empty or failed page. */
    suspend fun resolveLiveLeaderboard(boardId: String): List<RankingEntry>? {
        val rows = mutableListOf<RankingEntry>()
        // Pages are numbered from 0 up to LIVE_BOARD_PAGES - 1. A failure on page 0 gives null, a
        // later failure gives the rows gathered so far: pages 0 to 2 with rows and page 3 failing
        // returns those three pages.
        for (page in 0 until LIVE_BOARD_PAGES) {
            val entries = fetchLiveLeaderboard(boardId, page) ?: return rows.ifEmpty { null }
            if (entries.isEmpty()) break
            rows += entries
        }
        return rows
    }

    // Inline with a reified T so body<T>() knows each caller's target type; non-success statuses
    // and every exception, decoding errors included, become null after the path is logged.
    private suspend inline fun <reified T> gameGet(path: String): T? = try {
        val response = getHttpClient().get("$GAME_API/$path") { gameAuth() }
        if (response.status.isSuccess()) response.body<T>() else null
    } catch (e: Exception) {
        println("SonyAuthService $path error: ${e.message}")
        null
    }

    // --- The app backend ---------------------------------------------------------------------

    private suspend fun HttpRequestBuilder.backendAuth() {
        // Sends the app's own session token, never the game token, whether or not a driver is
        // signed in.
        readSessionToken()?.let { header(HttpHeaders.Authorization, "Bearer $it") }
    }

    // Unlike the game calls, these backend fetches catch nothing: network and decoding errors
    // reach the caller, while a non-success status gives an empty list or null.
    suspend fun fetchStatsHistoryFromBackend(range: String, userId: String): List<BackendHistoryEntry> {
        val response = getHttpClient().get("$BACKEND_API/stats/history") {
            backendAuth()
            parameter("range", range)
            parameter("userId", userId)
        }
        return if (response.status.isSuccess()) response.body() else emptyList()
    }

    suspend fun fetchProfileFromBackend(userId: String): BackendProfileDto? {
        val response = getHttpClient().get("$BACKEND_API/profiles/$userId") { backendAuth() }
        return if (response.status.isSuccess()) response.body() else null
    }

    suspend fun fetchFriendsProfilesFromBackend(): List<BackendProfileDto> {
        val response = getHttpClient().get("$BACKEND_API/profiles/friends") { backendAuth() }
        return if (response.status.isSuccess()) response.body() else emptyList()
    }

    suspend fun fetchBackendLeaderboardResult(boardId: String, page: Int): LeaderboardResult? {
        val response = getHttpClient().get("$BACKEND_API/leaderboards/$boardId") {
            backendAuth()
            parameter("page", page)
        }
        return if (response.status.isSuccess()) response.body() else null
    }

    /** Sends the driver's stats and DR history to the backend. */
    suspend fun syncStatsWithBackend(profile: UserProfileResponse, stats: StatsResponse, history: List<StatEntry>) {
        // The inverse of toStatsResponse: the game's nested reply is flattened into the backend's
        // DTO.
        val user = stats.user
        val sports = stats.sports_mode
        val daily = stats.sport_race_stats.find { it.type == 1 }
        val ws = stats.sport_race_stats.find { it.type == 2 }
        // userId comes from the stats unless blank, then from the profile, while nickname prefers
        // the profile's; missing sections take the same defaults storeStats uses.
        val dto = BackendProfileDto(
            userId = user?.user_id?.ifBlank { null } ?: profile.userId,
            nickname = profile.nickname.ifBlank { user?.nick_name ?: "" },
            npOnlineId = user?.np_online_id ?: profile.onlineId,
            driverRating = user?.driver_rating ?: 0,
            drPointRatio = user?.dr_point_ratio ?: 0f,
            sportsmanshipRating = user?.sportsmanship_rating ?: 0,
            cleanRaceCount = sports?.clean_race_count ?: 0,
            fastestLapCount = sports?.fastest_lap_count ?: 0,
            polePositionCount = sports?.pole_position_count ?: 0,
            raceCount = sports?.race_count ?: 0,
            winCount = sports?.win_count ?: 0,
            garageSize = stats.car_life?.buy_car_count ?: 0,
            distance = stats.driving?.driving_distance ?: 0L,
            seatTime = stats.driving?.driving_time ?: 0L,
            credits = stats.game_play?.credit_amount ?: 0L,
            collectorLevel = stats.profile?.driver_level ?: 1,
            license = stats.profile?.license ?: 1,
            dailyRaceCount = daily?.race ?: 0,
            dailyWinCount = daily?.win ?: 0,
            dailyTop5Count = daily?.top5 ?: 0,
            dailyPoleCount = daily?.pole ?: 0,
            dailyAvgQualifyRank = daily?.average_qualify_rank ?: 0.0,
            dailyAvgRank = daily?.average_rank ?: 0.0,
            wsRaceCount = ws?.race ?: 0,
            wsWinCount = ws?.win ?: 0,
            wsTop5Count = ws?.top5 ?: 0,
            wsPoleCount = ws?.pole ?: 0,
            wsAvgQualifyRank = ws?.average_qualify_rank ?: 0.0,
            wsAvgRank = ws?.average_rank ?: 0.0
        )
        // Mapped by position: safety_rating fills sportsmanshipRating and timestamp is left null.
        val entries = history.map {
            BackendHistoryEntry(it.date, it.driver_rating, it.dr_point_ratio, it.safety_rating, it.race_count, it.entry_type)
        }
        // The response status is not inspected; only exceptions thrown by the client reach the
        // caller.
        getHttpClient().post("$BACKEND_API/stats/sync") {
            backendAuth()
            contentType(ContentType.Application.Json)
            setBody(StatsSyncRequest(dto, entries))
        }
    }

    /** Hands the active driver's token to the backend, which reads leaderboards with it. */
    suspend fun syncCurrentDriverCredentialsWithBackend() {
        // Nothing is sent without an active driver or a session token; the stored token goes out
        // even when expired, together with its stored expiry.
        val prefs = dataStore.data.first()
        val userId = prefs[ACTIVE_USER_ID] ?: return
        val token = prefs[ACCESS_TOKEN] ?: return
        getHttpClient().post("$BACKEND_API/credentials") {
            backendAuth()
            contentType(ContentType.Application.Json)
            setBody(CredentialsSyncRequest(userId, token, prefs[TOKEN_EXPIRES_AT] ?: 0L))
        }
    }

    /** True when the backend took the events. */
    suspend fun registerBackendEvents(events: List<BackendEventDto>): Boolean = try {
        // A non-success status and any exception both give false.
        getHttpClient().post("$BACKEND_API/events/register") {
            backendAuth()
            contentType(ContentType.Application.Json)
            setBody(EventRegistrationRequest(events = events))
        }.status.isSuccess()
    } catch (e: Exception) {
        println("SonyAuthService registerBackendEvents error: ${e.message}")
        false
    }

    private companion object {
        /**
         * Every game and backend path is appended to these bases after a slash.
         */
        const val GAME_API = "https://gt7-stats.example/gt7/api"
        const val BACKEND_API = "https://backend.example/api/gtstats"
        /**
         * Page cap for resolveLiveLeaderboard.
         */
        const val LIVE_BOARD_PAGES = 16
    }
}
