// Stand-in for the backend's Discord voice routes and the voice-pack host (models.example). Plain stand-ins:
// - Discord voice: the voice channels of the stand-in server that DiscordShareStub lists; "connect" puts the
//   user's Pit Crew bot in one, "play" records each beep or line it is sent (and prints it), "heartbeat"
//   records the time. Nothing is played in a real Discord channel. Kept in memory while the server runs.
// - Voice packs: each file is made on the spot (nothing is fetched): the model is a small file that names the
//   espeak-ng voice the sherpa-onnx stand-in speaks with, tokens.txt and lexicon.txt are plain lists, and
//   espeak-ng-data.zip holds a small generated file.
package stubs

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import java.io.ByteArrayOutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object VoiceStub {
    @Serializable data class ConnectRequest(val guildId: String, val channelId: String)
    @Serializable data class PlayRequest(val soundType: String, val frequencyHz: Int = 0, val durationMs: Int = 0, val text: String = "")
    data class Connection(val guildId: String, val channelId: String)
    data class Played(val guildId: String, val channelId: String, val soundType: String, val frequencyHz: Int, val durationMs: Int, val text: String, val atMs: Long)

    /** The voice channels of a server of the stand-in (DiscordShareStub's), or null for an unknown server. */
    fun voiceChannels(guildId: String?) =
        DiscordShareStub.channels.filter { it.type == 2 }.takeIf { guildId == DiscordShareStub.guild.id }

    val connections = ConcurrentHashMap<String, Connection>()
    val heartbeats = ConcurrentHashMap<String, MutableList<Long>>()
    val played = CopyOnWriteArrayList<Played>()

    /** espeak-ng voice of each pack folder: the packs differ in accent and pitch. */
    private val packVoices = mapOf(
        "vits-ljs" to "en-us+f2", "vits-piper-en_GB-mara_quill-medium" to "en-gb-x-rp+f3",
        "vits-piper-en_GB-alba-medium" to "en-gb-scotland+f2", "vits-piper-en_GB-northern_english_male-medium" to "en-gb-x-gbclan+m3",
        "vits-piper-en_US-glados" to "en-us+f5",
    )

    fun packFile(pack: String, file: String): ByteArray? {
        val voice = packVoices[pack] ?: return null
        return when {
            file.endsWith(".onnx") -> "espeak-ng voice $voice\n".toByteArray()
            file == "tokens.txt" -> (listOf("_", " ") + ('a'..'z').map { it.toString() }).mapIndexed { i, t -> "$t $i" }.joinToString("\n").toByteArray()
            file == "lexicon.txt" -> listOf("box", "lap", "fuel").joinToString("\n") { w -> "$w ${w.toList().joinToString(" ")}" }.toByteArray()
            else -> null
        }
    }

    fun espeakDataZip(): ByteArray = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { zip ->
            zip.putNextEntry(ZipEntry("espeak-ng-data/voices/stand-in"))
            zip.write("name stand-in\nlanguage en\n".toByteArray())
            zip.closeEntry()
        }
    }.toByteArray()

    private fun error(message: String): JsonObject = buildJsonObject { put("error", message) }

    internal fun play(token: String, request: PlayRequest): Boolean {
        val connection = connections[token] ?: return false
        played += Played(connection.guildId, connection.channelId, request.soundType, request.frequencyHz, request.durationMs, request.text, System.currentTimeMillis())
        println("voice play in ${connection.channelId}: ${request.soundType} ${request.frequencyHz} Hz ${request.durationMs} ms \"${request.text}\"")
        return true
    }

    internal fun errorBody(message: String) = error(message)
}

fun Route.voiceRoutes() {
    get("/api/discord/voice/channels") {
        if (AccountStub.bearer(call) == null) return@get call.respond(HttpStatusCode.Unauthorized, VoiceStub.errorBody("Discord token expired. Please re-authenticate."))
        val channels = VoiceStub.voiceChannels(call.request.queryParameters["guildId"])
            ?: return@get call.respond(HttpStatusCode.NotFound, VoiceStub.errorBody("Unknown server"))
        call.respond(channels)
    }
    post("/api/discord/voice/connect") {
        val token = AccountStub.bearer(call) ?: return@post call.respond(HttpStatusCode.Unauthorized, VoiceStub.errorBody("Not signed in"))
        val request = call.receive<VoiceStub.ConnectRequest>()
        val channel = VoiceStub.voiceChannels(request.guildId)?.firstOrNull { it.id == request.channelId }
            ?: return@post call.respond(HttpStatusCode.NotFound, VoiceStub.errorBody("Voice channel not found"))
        VoiceStub.connections[token] = VoiceStub.Connection(request.guildId, channel.id)
        println("voice connect: ${request.guildId} / ${channel.name}")
        call.respond(buildJsonObject { put("status", "connected"); put("channelId", channel.id) })
    }
    post("/api/discord/voice/disconnect") {
        val token = AccountStub.bearer(call) ?: return@post call.respond(HttpStatusCode.Unauthorized, VoiceStub.errorBody("Not signed in"))
        VoiceStub.connections.remove(token)
        println("voice disconnect")
        call.respond(buildJsonObject { put("status", "disconnected") })
    }
    post("/api/discord/voice/heartbeat") {
        val token = AccountStub.bearer(call) ?: return@post call.respond(HttpStatusCode.Unauthorized, VoiceStub.errorBody("Not signed in"))
        if (VoiceStub.connections[token] == null) return@post call.respond(HttpStatusCode.Conflict, VoiceStub.errorBody("Not in a voice channel"))
        VoiceStub.heartbeats.getOrPut(token) { CopyOnWriteArrayList() } += System.currentTimeMillis()
        println("voice heartbeat")
        call.respond(buildJsonObject { put("status", "ok") })
    }
    post("/api/discord/voice/play") {
        val token = AccountStub.bearer(call) ?: return@post call.respond(HttpStatusCode.Unauthorized, VoiceStub.errorBody("Not signed in"))
        if (!VoiceStub.play(token, call.receive())) return@post call.respond(HttpStatusCode.Conflict, VoiceStub.errorBody("Not in a voice channel"))
        call.respond(buildJsonObject { put("status", "queued") })
    }
    get("/{pack}/resolve/main/{file}") {
        val pack = call.parameters["pack"]!!
        val file = call.parameters["file"]!!
        val bytes = if (pack == "espeak-ng-data" && file == "espeak-ng-data.zip") VoiceStub.espeakDataZip() else VoiceStub.packFile(pack, file)
        if (bytes == null) call.respond(HttpStatusCode.NotFound) else call.respondBytes(bytes, ContentType.Application.OctetStream)
    }
}
