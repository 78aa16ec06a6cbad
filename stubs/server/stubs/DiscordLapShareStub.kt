// Stand-in for the app backend's Discord shares of a lap (/api/discord/share/telemetry, the lap file in a multipart
// request) and of a race overview (/api/discord/share/race-overview, JSON, or multipart with the PNG). A plain
// stand-in for Discord: it checks the session and the payload, keeps what it receives in memory and prints each
// post to its log, as the channel would show it.
package stubs

import com.garnonex.pitcrewhub.discord.ShareRaceOverviewPayload
import com.garnonex.pitcrewhub.discord.ShareTelemetryPayload
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.PartData
import io.ktor.http.content.forEachPart
import io.ktor.server.request.contentType
import io.ktor.server.request.receive
import io.ktor.server.request.receiveMultipart
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingCall
import io.ktor.server.routing.post
import io.ktor.utils.io.toByteArray
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json

object DiscordLapShareStub {
    /** One post to a channel: what was shared, its text and the attached file's size (0 for none). */
    data class Post(val kind: String, val channelId: String, val text: String, val fileBytes: Int)

    val posts = CopyOnWriteArrayList<Post>()

    fun record(post: Post) {
        posts += post
        println("Discord #${post.channelId} <- ${post.kind}: ${post.text}" + if (post.fileBytes > 0) " [file ${post.fileBytes} bytes]" else "")
    }
}

private val json = Json { ignoreUnknownKeys = true }

/** The "request" JSON part and the file part's bytes of a multipart share. */
private suspend fun RoutingCall.multipartShare(): Pair<String?, ByteArray> {
    var request: String? = null
    var file = ByteArray(0)
    receiveMultipart().forEachPart { part ->
        when (part) {
            is PartData.FormItem -> if (part.name == "request") request = part.value
            is PartData.FileItem -> file = part.provider().toByteArray()
            else -> {}
        }
        part.dispose()
    }
    return request to file
}

fun Route.discordLapShareRoutes() {
    post("/api/discord/share/telemetry") {
        if (AccountStub.bearer(call) == null) return@post call.respond(HttpStatusCode.Unauthorized, mapOf("error" to "No active Discord session"))
        val (request, file) = call.multipartShare()
        val payload = request?.let { runCatching { json.decodeFromString<ShareTelemetryPayload>(it) }.getOrNull() }
        if (payload == null || file.isEmpty()) return@post call.respond(HttpStatusCode.BadRequest, mapOf("error" to "A lap share needs its request and its file."))
        DiscordLapShareStub.record(DiscordLapShareStub.Post("lap", payload.channelId,
            "${payload.trackName}, ${payload.carName}, lap ${payload.lapTimeMillis} ms, ${payload.trackLengthMeters.toInt()} m", file.size))
        call.respond(mapOf("success" to true))
    }
    post("/api/discord/share/race-overview") {
        if (AccountStub.bearer(call) == null) return@post call.respond(HttpStatusCode.Unauthorized, mapOf("error" to "No active Discord session"))
        val (payload, file) = if (call.request.contentType().match(ContentType.MultiPart.FormData)) {
            call.multipartShare().let { (request, file) -> request?.let { runCatching { json.decodeFromString<ShareRaceOverviewPayload>(it) }.getOrNull() } to file }
        } else {
            runCatching { call.receive<ShareRaceOverviewPayload>() }.getOrNull() to ByteArray(0)
        }
        if (payload == null) return@post call.respond(HttpStatusCode.BadRequest, mapOf("error" to "Not a race overview."))
        DiscordLapShareStub.record(DiscordLapShareStub.Post("race overview", payload.channelId,
            "${payload.raceName} at ${payload.trackName} (${payload.carName}), ${payload.totalRaceLaps} laps in ${payload.totalElapsedTime}, " +
                "best ${payload.bestRaceLap}, ${payload.stints.size} stints", file.size))
        call.respond(mapOf("success" to true))
    }
}
