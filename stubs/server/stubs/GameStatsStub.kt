// Stand-in for the racing game's stats API (the host behind SonyAuthService: sign-in, driver stats,
// events, rankings) and for the app backend's game-stats routes. A plain stand-in: every answer is
// computed from the small data file game-stats-data.json beside this file (drivers, DR readings,
// races, events, lap times; days are counted back from today), and what the app sends to the
// backend routes is kept in memory.
package stubs

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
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
import java.time.LocalDate
import java.time.YearMonth
import java.util.concurrent.ConcurrentHashMap

@Serializable
data class GameUser(
    val user_id: String, val nick_name: String, val np_online_id: String, val country_code: String,
    val access_token: String, val jsessionid: String, val sportsmanship_rating: Int, val driver_level: Int,
    val license: Int, val credits: Long, val cars: Int, val distance_m: Long, val seat_time_s: Long,
    val following: List<String> = emptyList()
)

@Serializable
data class DrReading(val user_id: String, val days_ago: Int, val points: Int)

@Serializable
data class RaceResult(
    val user_id: String, val days_ago: Int, val type: Int, val start: Int, val finish: Int,
    val fastest_lap: Boolean = false, val clean: Boolean = false
)

@Serializable
data class GameStatsData(val users: List<GameUser>, val dr_readings: List<DrReading>, val races: List<RaceResult>)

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

// What the app sent to the backend, per driver.
private val backendProfiles = ConcurrentHashMap<String, JsonObject>()
private val backendHistory = ConcurrentHashMap<String, List<JsonObject>>()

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
    route("/api/gtstats") {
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
        get("/profiles/friends") { call.respond(backendProfiles.values.toList()) }
        get("/profiles/{userId}") {
            backendProfiles[call.parameters["userId"]]?.let { call.respond(it) } ?: call.respond(HttpStatusCode.NotFound, mapOf("error" to "unknown driver"))
        }
        post("/credentials") {
            call.receive<JsonObject>()
            call.respond(mapOf("status" to "ok"))
        }
    }
}
