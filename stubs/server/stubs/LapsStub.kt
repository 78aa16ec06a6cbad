// Stand-in for the app backend's cloud laps API (/api/telemetry/...) and its users and friends (/api/users/...).
// It does the real work: laps are uploaded with their base64 lap file (409 for a lap the uploader already has),
// shared with Discord ids or with ALL_FRIENDS, searched, downloaded, edited and deleted, 30 laps per uploader at
// most; each user keeps a friends list. The users are the Discord sign-in stand-in's accounts (AccountStub), the
// caller the account of the session token it sends. Kept in memory, or in the JSON file that STUB_LAPS_FILE names,
// so that several server runs (say, one per stand-in user) see the same laps.
package stubs

import com.garnonex.pitcrewhub.telemetry.api.TelemetryLapDto
import com.garnonex.pitcrewhub.telemetry.api.TelemetryLapMetadataUpdateRequest
import com.garnonex.pitcrewhub.telemetry.api.TelemetryShareRequest
import com.garnonex.pitcrewhub.telemetry.api.TelemetryUploadRequest
import com.garnonex.pitcrewhub.telemetry.api.UserSearchDto
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingCall
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.route
import java.io.File
import java.time.Instant
import java.util.Base64
import java.util.UUID
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class StubCloudLap(val lap: TelemetryLapDto, val payload: String, val shares: Set<String> = emptySet())

@Serializable
data class StubLapsData(val laps: List<StubCloudLap> = emptyList(), val friends: Map<String, Set<String>> = emptyMap())

/** The stand-in's laps and friends lists; one per server process. */
object LapsStore {
    const val QUOTA = 30
    private val file = System.getenv("STUB_LAPS_FILE")?.takeIf { it.isNotBlank() }?.let { File(it) }
    private val json = Json { ignoreUnknownKeys = true }
    var data: StubLapsData = file?.takeIf { it.exists() }?.let { json.decodeFromString<StubLapsData>(it.readText()) } ?: StubLapsData()
        private set

    @Synchronized
    fun update(change: (StubLapsData) -> StubLapsData) {
        data = change(data)
        file?.writeText(json.encodeToString(StubLapsData.serializer(), data))
    }

    fun friendsOf(discordId: String) = data.friends[discordId].orEmpty()

    /** A lap is seen by its uploader, by the ids it is shared with, and by the uploader's friends under ALL_FRIENDS. */
    fun canSee(lap: StubCloudLap, discordId: String) =
        lap.lap.uploaderDiscordId == discordId || discordId in lap.shares ||
            ("ALL_FRIENDS" in lap.shares && discordId in friendsOf(lap.lap.uploaderDiscordId))

    fun dto(account: AccountStub.Account) = UserSearchDto(account.discordId, account.globalName)
}

private fun RoutingCall.account(): AccountStub.Account? = AccountStub.accountOf(AccountStub.bearer(this))

private suspend fun RoutingCall.signedIn(block: suspend (AccountStub.Account) -> Unit) {
    val account = account() ?: return respond(HttpStatusCode.Unauthorized, mapOf("error" to "Not signed in"))
    block(account)
}

/** Runs [block] with the caller's own lap named by the path's id (or shared uuid); 404 when there is none. */
private suspend fun RoutingCall.ownLap(byUuid: Boolean = false, block: suspend (StubCloudLap) -> Unit) = signedIn { me ->
    val key = parameters["id"]
    val lap = LapsStore.data.laps.find { (if (byUuid) it.lap.sharedUuid else it.lap.id) == key }
    when {
        lap == null -> respond(HttpStatusCode.NotFound, mapOf("error" to "No such lap"))
        lap.lap.uploaderDiscordId != me.discordId -> respond(HttpStatusCode.Forbidden, mapOf("error" to "Not your lap"))
        else -> block(lap)
    }
}

fun Route.lapRoutes() {
    route("/api/telemetry") {
        post("/upload") {
            call.signedIn { me ->
                val req = call.receive<TelemetryUploadRequest>()
                val bytes = runCatching { Base64.getDecoder().decode(req.payload) }.getOrNull()
                if (bytes == null || bytes.isEmpty()) return@signedIn call.respond(HttpStatusCode.BadRequest, mapOf("error" to "The lap file is missing or not base64."))
                val mine = LapsStore.data.laps.filter { it.lap.uploaderDiscordId == me.discordId }
                val same = mine.find { (req.sharedUuid != null && it.lap.sharedUuid == req.sharedUuid) || it.payload == req.payload }
                if (same != null) return@signedIn call.respond(HttpStatusCode.Conflict, mapOf("id" to same.lap.id))
                if (mine.size >= LapsStore.QUOTA) return@signedIn call.respond(HttpStatusCode.TooManyRequests,
                    mapOf("error" to "Cloud quota reached: ${mine.size}/${LapsStore.QUOTA} shared laps. Delete a shared lap to make room."))
                val lap = TelemetryLapDto(
                    id = UUID.randomUUID().toString(), uploaderDiscordId = me.discordId, uploaderGlobalName = me.globalName,
                    trackId = req.trackId, carId = req.carId, lapTimeMs = req.lapTimeMs, createdAt = Instant.now().toString(),
                    trackName = req.trackName, carName = req.carName, lapNumber = req.lapNumber, isTimeTrial = req.isTimeTrial,
                    fuelAmount = req.fuelAmount, fuelCapacity = req.fuelCapacity, patchVersion = req.patchVersion,
                    sharedUuid = req.sharedUuid, tireType = req.tireType, comment = req.comment, videoUrl = req.videoUrl
                )
                LapsStore.update { it.copy(laps = it.laps + StubCloudLap(lap, req.payload)) }
                call.respond(mapOf("id" to lap.id))
            }
        }
        get("/search") {
            call.signedIn { me ->
                val q = call.request.queryParameters
                val found = LapsStore.data.laps.filter { LapsStore.canSee(it, me.discordId) }.map { it.lap }.filter { lap ->
                    (q["trackId"] == null || lap.trackId.toString() == q["trackId"]) &&
                        (q["carId"] == null || lap.carId.toString() == q["carId"]) &&
                        (q["trackName"] == null || lap.trackName?.contains(q["trackName"]!!, ignoreCase = true) == true) &&
                        (q["carName"] == null || lap.carName?.contains(q["carName"]!!, ignoreCase = true) == true) &&
                        (q["isTimeTrial"] == null || (lap.isTimeTrial ?: false).toString() == q["isTimeTrial"])
                }.sortedBy { it.lapTimeMs }
                call.respond(found.take(q["limit"]?.toIntOrNull() ?: found.size))
            }
        }
        get("/{id}/download") {
            call.signedIn { me ->
                val lap = LapsStore.data.laps.find { it.lap.id == call.parameters["id"] }
                when {
                    lap == null -> call.respond(HttpStatusCode.NotFound, mapOf("error" to "No such lap"))
                    !LapsStore.canSee(lap, me.discordId) -> call.respond(HttpStatusCode.Forbidden, mapOf("error" to "This lap is not shared with you"))
                    else -> call.respondText(lap.payload, ContentType.Text.Plain)
                }
            }
        }
        get("/{id}/share") { call.ownLap { call.respond(it.shares.toList()) } }
        post("/{id}/share") {
            call.ownLap { lap ->
                val ids = call.receive<TelemetryShareRequest>().discordIds.toSet()
                LapsStore.update { d -> d.copy(laps = d.laps.map { if (it.lap.id == lap.lap.id) it.copy(shares = ids) else it }) }
                call.respond(mapOf("success" to true))
            }
        }
        put("/{id}/metadata") {
            call.ownLap { lap ->
                val req = call.receive<TelemetryLapMetadataUpdateRequest>()
                // A field left out stays as it is; a blank one is cleared.
                fun edit(new: String?, old: String?) = if (new == null) old else new.trim().ifEmpty { null }
                val updated = lap.lap.copy(
                    videoUrl = edit(req.videoUrl, lap.lap.videoUrl),
                    comment = edit(req.comment, lap.lap.comment),
                    tireType = edit(req.tireType, lap.lap.tireType)
                )
                LapsStore.update { d -> d.copy(laps = d.laps.map { if (it.lap.id == updated.id) it.copy(lap = updated) else it }) }
                call.respond(updated)
            }
        }
        delete("/by-shared-uuid/{id}") {
            call.ownLap(byUuid = true) { lap ->
                LapsStore.update { d -> d.copy(laps = d.laps - lap) }
                call.respond(HttpStatusCode.NoContent)
            }
        }
        delete("/{id}") {
            call.ownLap { lap ->
                LapsStore.update { d -> d.copy(laps = d.laps - lap) }
                call.respond(HttpStatusCode.NoContent)
            }
        }
    }
    route("/api/users") {
        get("/search") {
            call.signedIn { me ->
                val name = call.request.queryParameters["name"].orEmpty().trim()
                call.respond(AccountStub.accounts.filter {
                    it != me && name.isNotEmpty() && (it.discordId == name || it.username.contains(name, true) || it.globalName.contains(name, true))
                }.map(LapsStore::dto))
            }
        }
        get("/friends") {
            call.signedIn { me ->
                val ids = LapsStore.friendsOf(me.discordId)
                call.respond(AccountStub.accounts.filter { it.discordId in ids }.map(LapsStore::dto))
            }
        }
        post("/friends") {
            call.signedIn { me ->
                val friend = AccountStub.accounts.find { it.discordId == call.request.queryParameters["friendDiscordId"] && it != me }
                    ?: return@signedIn call.respond(HttpStatusCode.NotFound, mapOf("error" to "No such user"))
                LapsStore.update { d -> d.copy(friends = d.friends + (me.discordId to (d.friends[me.discordId].orEmpty() + friend.discordId))) }
                call.respond(mapOf("success" to true))
            }
        }
        delete("/friends/{id}") {
            call.signedIn { me ->
                val id = call.parameters["id"]!!
                if (id !in LapsStore.friendsOf(me.discordId)) return@signedIn call.respond(HttpStatusCode.NotFound, mapOf("error" to "Not a friend"))
                LapsStore.update { d -> d.copy(friends = d.friends + (me.discordId to (d.friends[me.discordId].orEmpty() - id))) }
                call.respond(HttpStatusCode.NoContent)
            }
        }
    }
}
