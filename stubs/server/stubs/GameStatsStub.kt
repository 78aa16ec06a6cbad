// Stand-in for the racing game's stats API (the host behind SonyAuthService: sign-in, driver stats,
// events, rankings) and for the app backend's game-stats routes and the game's patch history. A plain
// stand-in: every answer is computed from the small data file game-stats-data.json beside this file
// (drivers, DR readings, races, events, lap times, patches; days are counted back from today), and what
// the app sends to the backend routes is kept in memory.
package stubs

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingCall
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.YearMonth
import java.util.concurrent.ConcurrentHashMap

@Serializable
data class GameUser(
    val user_id: String, val nick_name: String, val np_online_id: String, val country_code: String,
    val access_token: String, val jsessionid: String, val sportsmanship_rating: Int, val driver_level: Int,
    val license: Int, val credits: Long, val cars: Int, val distance_m: Long, val seat_time_s: Long,
    val following: List<String> = emptyList(),
    val pace_pct: Double = 5.0
)

@Serializable
data class DrReading(val user_id: String, val days_ago: Int, val points: Int)

@Serializable
data class RaceResult(
    val user_id: String, val days_ago: Int, val type: Int, val start: Int, val finish: Int,
    val fastest_lap: Boolean = false, val clean: Boolean = false
)

@Serializable
data class EventSchedule(
    val rotation_epoch: Long, val first_event_id: Int, val ids_per_week: Int, val weeks_back: Int, val weeks_ahead: Int,
    val page_size: Int
)

@Serializable
data class TrialDef(val course_code: Int, val base_ms: Long, val cars: List<Int>, val tire: String, val bop: Boolean)

@Serializable
data class DailyDef(
    val course_code: Int, val base_ms: Long, val laps: Int, val fuel: Int, val tire_wear: Int, val tire: String,
    val compounds: List<String>, val bop: Boolean, val start_type: String, val cars: List<Int>
)

@Serializable
data class PatchDef(val version: String, val days_ago: Int, val title: String)

@Serializable
data class RankingField(val size: Int, val spread_pct: Double, val countries: List<String>)

@Serializable
data class GameStatsData(
    val users: List<GameUser>, val dr_readings: List<DrReading>, val races: List<RaceResult>, val schedule: EventSchedule,
    val time_trials: List<TrialDef>, val daily_races: List<DailyDef>, val field: RankingField,
    val patches: List<PatchDef> = emptyList()
)

val gameStatsData: GameStatsData by lazy {
    Json { ignoreUnknownKeys = true }.decodeFromString(File("stubs/server/stubs/game-stats-data.json").readText())
}

/** DR class (2 = D ... 6 = A+) and the share of the class reached, from DR points. */
fun drClassOf(points: Int): Pair<Int, Float> {
    val bounds = listOf(0 to 4000, 4000 to 10000, 10000 to 30000, 30000 to 50000, 50000 to 150000)
    val index = bounds.indexOfFirst { points < it.second }.let { if (it < 0) bounds.lastIndex else it }
    val (low, high) = bounds[index]
    return (index + 2) to ((points - low).toFloat() / (high - low)).coerceIn(0f, 1f)
}

private fun RoutingCall.gameUser(): GameUser? {
    val token = request.headers["Authorization"]?.removePrefix("Bearer ")?.trim() ?: return null
    return gameStatsData.users.find { it.access_token == token }
}

/** The stats of one driver for a month: DR readings of that month, races up to its end. */
fun driverMonthStats(user: GameUser, year: Int, month: Int, today: LocalDate = LocalDate.now()): JsonObject {
    val ym = YearMonth.of(year, month)
    val readings = gameStatsData.dr_readings.filter { it.user_id == user.user_id }
        .map { today.minusDays(it.days_ago.toLong()) to it.points }.sortedBy { it.first }
    val races = gameStatsData.races.filter { it.user_id == user.user_id }
        .map { today.minusDays(it.days_ago.toLong()) to it }.filter { !it.first.isAfter(ym.atEndOfMonth()) }
    val current = readings.lastOrNull { !it.first.isAfter(ym.atEndOfMonth()) } ?: readings.firstOrNull()
    val (rating, ratio) = drClassOf(current?.second ?: 0)
    val monthReadings = readings.filter { YearMonth.from(it.first) == ym }
    return buildJsonObject {
        put("stats", buildJsonArray {
            monthReadings.groupBy { it.first }.forEach { (date, day) ->
                day.forEachIndexed { i, (_, points) ->
                    val (r, q) = drClassOf(points)
                    add(buildJsonObject {
                        put("date", date.toString()); put("driver_rating", r); put("dr_point_ratio", q)
                        put("safety_rating", user.sportsmanship_rating)
                        put("race_count", races.count { !it.first.isAfter(date) })
                        put("entry_type", if (i == 0) "FIRST" else "LAST")
                    })
                }
            }
        })
        put("user", buildJsonObject {
            put("user_id", user.user_id); put("nick_name", user.nick_name); put("np_online_id", user.np_online_id)
            put("driver_rating", rating); put("dr_point_ratio", ratio); put("sportsmanship_rating", user.sportsmanship_rating)
        })
        put("sports_mode", buildJsonObject {
            put("race_count", races.size); put("win_count", races.count { it.second.finish == 1 })
            put("pole_position_count", races.count { it.second.start == 1 })
            put("fastest_lap_count", races.count { it.second.fastest_lap }); put("clean_race_count", races.count { it.second.clean })
        })
        put("car_life", buildJsonObject { put("buy_car_count", user.cars) })
        put("driving", buildJsonObject { put("driving_distance", user.distance_m); put("driving_time", user.seat_time_s) })
        put("game_play", buildJsonObject { put("credit_amount", user.credits) })
        put("profile", buildJsonObject { put("driver_level", user.driver_level); put("license", user.license) })
        put("sport_race_stats", buildJsonArray {
            races.map { it.second }.groupBy { it.type }.toSortedMap().forEach { (type, list) ->
                add(buildJsonObject {
                    put("type", type); put("race", list.size); put("win", list.count { it.finish == 1 })
                    put("top5", list.count { it.finish <= 5 }); put("pole", list.count { it.start == 1 })
                    put("average_qualify_rank", list.map { it.start }.average())
                    put("average_rank", list.map { it.finish }.average())
                })
            }
        })
    }
}

private const val WEEK = 604_800L
private const val DAY = 86_400L

/** Week w of the schedule: its time trial's event id, then daily races A, B and C; more events follow in the range. */
class ScheduledEvent(val id: Int, val week: Long, val slot: Int) {
    private val s = gameStatsData.schedule
    val boardId get() = "p_rt_10${id}_001"
    val isTrial get() = slot == 0
    val isDaily get() = slot in 1..3
    val trial get() = gameStatsData.time_trials[Math.floorMod(week, gameStatsData.time_trials.size.toLong()).toInt()]
    val daily get() = gameStatsData.daily_races[Math.floorMod(week * 3 + slot - 1, gameStatsData.daily_races.size.toLong()).toInt()]
    val begin get() = s.rotation_epoch + week * WEEK + if (isTrial) 0L else 4 * DAY
    val end get() = begin + WEEK - 1
    val baseMs get() = if (isTrial) trial.base_ms else daily.base_ms
    val cars get() = if (isTrial) trial.cars else daily.cars

    /** The event's parameters as the game lists them; slot 4 is a championship round. */
    fun parameters(): JsonObject = buildJsonObject {
        put("online", buildJsonObject { put("ranking_id", boardId) })
        put("event", buildJsonObject {
            put("begin_date", begin); put("end_date", end)
            put("event_title_key", if (isTrial) "OnlineTA_General_Title" else "")
        })
        put("championship", buildJsonObject { if (slot == 4) { put("season_id", 3); put("round_id", 1) } })
        put("track", buildJsonObject { put("course_code", if (isTrial) trial.course_code else daily.course_code) })
        put("race", buildJsonObject {
            put("start_type", if (isTrial) "StartAttack" else daily.start_type)
            if (!isTrial) { put("race_limit_laps", daily.laps); put("consume_fuel", daily.fuel); put("consume_tire", daily.tire_wear) }
        })
        put("regulation", buildJsonObject {
            put("tire", if (isTrial) trial.tire else daily.tire)
            put("use_balance_of_power", if (isTrial) trial.bop else daily.bop)
            put("compounds", buildJsonArray { (if (isTrial) emptyList() else daily.compounds).forEach { add(kotlinx.serialization.json.JsonPrimitive(it)) } })
        })
    }

    companion object {
        fun currentWeek(nowSec: Long = System.currentTimeMillis() / 1000): Long =
            Math.floorDiv(nowSec - gameStatsData.schedule.rotation_epoch, WEEK)

        /** The event with this id, when it lies in the weeks the game lists (slots 0 to 4). */
        fun byId(id: Int): ScheduledEvent? {
            val s = gameStatsData.schedule
            val week = Math.floorDiv((id - s.first_event_id).toLong(), s.ids_per_week.toLong())
            val slot = Math.floorMod(id - s.first_event_id, s.ids_per_week)
            val w = currentWeek()
            return if (slot <= 4 && week in (w - s.weeks_back)..(w + s.weeks_ahead)) ScheduledEvent(id, week, slot) else null
        }

        fun byBoard(boardId: String): ScheduledEvent? =
            Regex("p_rt_10(\\d+)_").find(boardId)?.groupValues?.get(1)?.toIntOrNull()?.let { byId(it) }
    }
}

private fun folderEntry(e: ScheduledEvent) = buildJsonObject { put("event_id", e.id); put("parameters", e.parameters()) }

/** A board's ranking: the data file's drivers and a generated field, each at a pace off the board's base time. */
fun boardRanking(e: ScheduledEvent): List<JsonObject> {
    val field = gameStatsData.field
    val noise = { key: String -> Math.floorMod((e.boardId + key).hashCode(), 1000) / 1000.0 }
    val drivers = gameStatsData.users.map { Triple(it, it.pace_pct + noise(it.user_id), it.country_code) } +
        (1..field.size).map { i ->
            val u = GameUser("field-%03d".format(i), "Driver %03d".format(i), "driver_%03d".format(i), field.countries[i % field.countries.size], "", "", 3, 1, 1, 0, 0, 0, 0)
            Triple(u, field.spread_pct * i / field.size + noise(u.user_id), u.country_code)
        }
    val date = LocalDate.ofEpochDay(minOf(e.end, System.currentTimeMillis() / 1000) / DAY).toString()
    return drivers.map { (u, pace, country) -> Triple(u, (e.baseMs * (1 + pace / 100)).toLong(), country) }
        .sortedBy { it.second }
        .mapIndexed { index, (u, score, country) ->
            buildJsonObject {
                put("display_rank", index + 1); put("score", score)
                put("user", buildJsonObject {
                    put("user_id", u.user_id); put("nick_name", u.nick_name); put("np_online_id", u.np_online_id); put("country_code", country)
                })
                put("ranking_stats", buildJsonObject { put("car_code", e.cars[Math.floorMod(u.user_id.hashCode(), e.cars.size)]) })
                put("update_time", date)
            }
        }
}

/** A release dated when the server started, named by STUB_NEW_PATCH (e.g. 1.55); laps recorded before it are a patch behind. */
var newPatch: Pair<String, Long>? = System.getenv("STUB_NEW_PATCH")?.takeIf { it.isNotBlank() }?.let { it to System.currentTimeMillis() }

/** The game's patch history: the data file's releases (days back from today, at midnight UTC), then [newPatch]. */
fun patchReleases(): List<JsonObject> =
    (gameStatsData.patches.map { Triple(it.version, LocalDate.now().minusDays(it.days_ago.toLong()).atStartOfDay(ZoneOffset.UTC).toInstant(), it.title) } +
        listOfNotNull(newPatch?.let { (version, at) -> Triple(version, Instant.ofEpochMilli(at), "Update $version") }))
        .map { (version, at, title) ->
            buildJsonObject { put("version", version); put("releaseDateIso", at.toString()); put("releaseTimestampMillis", at.toEpochMilli()); put("title", title) }
        }

// What the app sent to the backend, per driver.
private val backendProfiles = ConcurrentHashMap<String, JsonObject>()
private val backendHistory = ConcurrentHashMap<String, List<JsonObject>>()

// Crowdsourced leaderboard sync: registered events, submitted pages ("board:page") and own ranks.
private const val LEASE_PAGES = 2
val registeredBoards = ConcurrentHashMap<String, JsonObject>()
val syncedPages = ConcurrentHashMap<String, List<JsonObject>>()
val activeRanks = ConcurrentHashMap<String, JsonObject>()

/** Discord shares posted by the game-stats screens, by kind (stats, progress, daily, ...), latest last. */
val discordShares = ConcurrentHashMap<String, MutableList<String>>()

fun Route.gameStatsRoutes() {
    route("/gt7/api") {
        post("/session") {
            val cookie = call.request.headers["Cookie"]?.substringAfter("JSESSIONID=")?.substringBefore(';')
            val user = gameStatsData.users.find { it.jsessionid == cookie }
                ?: return@post call.respond(HttpStatusCode.Unauthorized, mapOf("error" to "invalid session"))
            call.respond(buildJsonObject {
                put("user_id", user.user_id); put("access_token", user.access_token)
                put("expires_at", System.currentTimeMillis() / 1000 + 24 * 3600)
            })
        }
        get("/user/{userId}/stats") {
            if (call.gameUser() == null) return@get call.respond(HttpStatusCode.Unauthorized, mapOf("error" to "invalid token"))
            val target = gameStatsData.users.find { it.user_id == call.parameters["userId"] }
                ?: return@get call.respond(HttpStatusCode.NotFound, mapOf("error" to "no such user"))
            val year = call.request.queryParameters["year"]?.toIntOrNull() ?: LocalDate.now().year
            val month = call.request.queryParameters["month"]?.toIntOrNull() ?: LocalDate.now().monthValue
            call.respond(driverMonthStats(target, year, month))
        }
        get("/user/{userId}/{list}") {
            if (call.gameUser() == null) return@get call.respond(HttpStatusCode.Unauthorized, mapOf("error" to "invalid token"))
            val userId = call.parameters["userId"]
            val ids = when (call.parameters["list"]) {
                "following" -> gameStatsData.users.find { it.user_id == userId }?.following ?: emptyList()
                "followers" -> gameStatsData.users.filter { userId in it.following }.map { it.user_id }
                else -> return@get call.respond(HttpStatusCode.NotFound, mapOf("error" to "unknown list"))
            }
            call.respond(buildJsonArray {
                gameStatsData.users.filter { it.user_id in ids }.forEach { u ->
                    add(buildJsonObject {
                        put("user_id", u.user_id); put("nick_name", u.nick_name)
                        put("np_online_id", u.np_online_id); put("country_code", u.country_code)
                    })
                }
            })
        }
        get("/user/{userId}/profile") {
            if (call.gameUser() == null) return@get call.respond(HttpStatusCode.Unauthorized, mapOf("error" to "invalid token"))
            val target = gameStatsData.users.find { it.user_id == call.parameters["userId"] }
                ?: return@get call.respond(HttpStatusCode.NotFound, mapOf("error" to "no such user"))
            call.respond(buildJsonObject {
                put("userId", target.user_id); put("nickname", target.nick_name); put("onlineId", target.np_online_id)
                put("profileDetails", buildJsonObject { put("region", target.country_code) })
            })
        }
    }
    route("/gt7/api/event") {
        get("/folder/{folderId}") {
            if (call.gameUser() == null) return@get call.respond(HttpStatusCode.Unauthorized, mapOf("error" to "invalid token"))
            val s = gameStatsData.schedule
            val w = ScheduledEvent.currentWeek()
            call.respond(buildJsonArray {
                for (week in (w - s.weeks_back)..(w + s.weeks_ahead)) {
                    add(folderEntry(ScheduledEvent(s.first_event_id + (week * s.ids_per_week).toInt(), week, 0)))
                }
            })
        }
        get("/{id}/folder") {
            if (call.gameUser() == null) return@get call.respond(HttpStatusCode.Unauthorized, mapOf("error" to "invalid token"))
            val start = call.parameters["id"]?.toIntOrNull() ?: 0
            val events = (start until start + 10).mapNotNull { ScheduledEvent.byId(it) }
            if (events.isEmpty()) return@get call.respond(HttpStatusCode.NotFound, mapOf("error" to "no such folder"))
            call.respond(buildJsonArray { events.forEach { add(folderEntry(it)) } })
        }
        get("/{id}/parameter") {
            if (call.gameUser() == null) return@get call.respond(HttpStatusCode.Unauthorized, mapOf("error" to "invalid token"))
            val event = call.parameters["id"]?.toIntOrNull()?.let { ScheduledEvent.byId(it) }
                ?: return@get call.respond(HttpStatusCode.NotFound, mapOf("error" to "no such event"))
            call.respond(event.parameters())
        }
    }
    route("/gt7/api/ranking/{boardId}") {
        get {
            if (call.gameUser() == null) return@get call.respond(HttpStatusCode.Unauthorized, mapOf("error" to "invalid token"))
            val event = ScheduledEvent.byBoard(call.parameters["boardId"] ?: "")
                ?: return@get call.respond(HttpStatusCode.NotFound, mapOf("error" to "no such board"))
            val size = gameStatsData.schedule.page_size
            val page = call.request.queryParameters["page"]?.toIntOrNull() ?: 0
            call.respond(boardRanking(event).drop(page * size).take(size))
        }
        get("/user/{userId}") {
            if (call.gameUser() == null) return@get call.respond(HttpStatusCode.Unauthorized, mapOf("error" to "invalid token"))
            val userId = call.parameters["userId"]
            ScheduledEvent.byBoard(call.parameters["boardId"] ?: "")?.let { boardRanking(it) }
                ?.find { it["user"]!!.let { u -> (u as JsonObject)["user_id"]!!.jsonPrimitive.content == userId } }
                ?.let { call.respond(it) } ?: call.respond(HttpStatusCode.NotFound, mapOf("error" to "not ranked"))
        }
    }
    route("/api/gtstats") {
        post("/events/register") {
            val events = (call.receive<JsonObject>()["events"] as kotlinx.serialization.json.JsonArray).map { it as JsonObject }
            events.forEach { ev -> ev["boardId"]?.jsonPrimitive?.content?.takeIf { it.isNotBlank() }?.let { registeredBoards[it] = ev } }
            call.respond(mapOf("status" to "ok"))
        }
        get("/sync/lease") {
            val (board, event) = registeredBoards.entries.firstOrNull { (b, _) -> (0 until LEASE_PAGES).any { !syncedPages.containsKey("$b:$it") } }
                ?.let { it.key to it.value } ?: return@get call.respond(buildJsonObject { put("hasWork", false); put("retryAfterSeconds", 300) })
            val page = (0 until LEASE_PAGES).first { !syncedPages.containsKey("$board:$it") }
            call.respond(buildJsonObject {
                put("hasWork", true); put("taskId", "task-$board-$page"); put("eventId", event["eventId"]!!.jsonPrimitive.content)
                put("boardId", board); put("page", page); put("pageCount", LEASE_PAGES); put("leaseExpiresInSeconds", 120)
            })
        }
        post("/sync/submit") {
            val body = call.receive<JsonObject>()
            val board = body["boardId"]!!.jsonPrimitive.content
            val page = body["page"]!!.jsonPrimitive.content.toInt()
            val entries = (body["entries"] as kotlinx.serialization.json.JsonArray).map { it as JsonObject }
            syncedPages["$board:$page"] = entries
            call.respond(buildJsonObject {
                put("status", "ok"); put("eventId", body["eventId"]!!.jsonPrimitive.content); put("page", page); put("entriesSaved", entries.size)
            })
        }
        get("/leaderboards/{boardId}") {
            val page = call.request.queryParameters["page"]?.toIntOrNull() ?: 0
            val entries = syncedPages["${call.parameters["boardId"]}:$page"]
                ?: return@get call.respond(HttpStatusCode.NotFound, mapOf("error" to "not synced"))
            call.respond(buildJsonObject {
                put("entries", buildJsonArray {
                    entries.forEach { e ->
                        add(buildJsonObject {
                            put("display_rank", e["rank"]!!); put("score", e["lapTimeMs"]!!)
                            put("user", buildJsonObject {
                                put("np_online_id", e["driverId"] ?: kotlinx.serialization.json.JsonPrimitive(""))
                                put("nick_name", e["driverName"] ?: kotlinx.serialization.json.JsonPrimitive(""))
                                put("country_code", e["driverCountry"] ?: kotlinx.serialization.json.JsonPrimitive(""))
                            })
                            put("ranking_stats", buildJsonObject { put("car_code", e["carId"]?.jsonPrimitive?.content?.toIntOrNull() ?: 0) })
                            e["updateTime"]?.let { put("update_time", it) }
                        })
                    }
                })
            })
        }
        post("/ranks") {
            val rank = call.receive<JsonObject>()
            activeRanks[rank["eventId"]!!.jsonPrimitive.content + ":" + rank["driverId"]?.jsonPrimitive?.content] = rank
            call.respond(mapOf("status" to "ok"))
        }
        post("/stats/sync") {
            val body = call.receive<JsonObject>()
            val profile = body["profile"] as JsonObject
            val userId = profile["userId"]!!.jsonPrimitive.content
            backendProfiles[userId] = profile
            val incoming = (body["history"] as? kotlinx.serialization.json.JsonArray)?.map { it as JsonObject } ?: emptyList()
            val key = { e: JsonObject -> e["date"].toString() + e["entryType"].toString() }
            backendHistory[userId] = ((backendHistory[userId] ?: emptyList()).filter { old -> incoming.none { key(it) == key(old) } } + incoming)
                .sortedBy { it["date"].toString() }
            call.respond(mapOf("status" to "ok"))
        }
        get("/stats/history") {
            call.respond(backendHistory[call.request.queryParameters["userId"]] ?: emptyList())
        }
        get("/patches") { call.respond(patchReleases()) }
        get("/profiles/friends") { call.respond(backendProfiles.values.toList()) }
        get("/profiles/{userId}") {
            backendProfiles[call.parameters["userId"]]?.let { call.respond(it) } ?: call.respond(HttpStatusCode.NotFound, mapOf("error" to "unknown driver"))
        }
        post("/credentials") {
            call.receive<JsonObject>()
            call.respond(mapOf("status" to "ok"))
        }
    }
    // The Discord share posts of the game-stats screens (the servers and channels are DiscordShareStub's).
    route("/api/discord") {
        for (kind in listOf("stats", "comparison", "progress", "timetrial", "daily", "battle", "future-races", "active-events", "meta-cars")) {
            post("/share/$kind") {
                val body = call.receiveText()
                discordShares.getOrPut(kind) { java.util.Collections.synchronizedList(mutableListOf()) } += body
                println("Discord share $kind posted (${body.length} bytes)")
                call.respond(mapOf("status" to "sent"))
            }
        }
    }
}
