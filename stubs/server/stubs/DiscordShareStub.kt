// Stand-in for the app backend's Discord routes that sharing to a channel uses: the signed-in user's servers (guilds)
// and a server's channels. A plain stand-in: any session token sees the same one stand-in server with two text
// channels and a voice channel. The shares themselves are taken by the routes of their areas (see LeagueStub).
package stubs

import com.garnonex.pitcrewhub.discord.DiscordChannel
import com.garnonex.pitcrewhub.discord.DiscordGuild
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingCall
import io.ktor.server.routing.get

object DiscordShareStub {
    val guild = DiscordGuild("200000000000000001", "Pit Crew Stand-in Server")
    val channels = listOf(
        DiscordChannel("300000000000000001", "general", 0),
        DiscordChannel("300000000000000002", "league-results", 0),
        DiscordChannel("300000000000000003", "race-voice", 2)
    )
}

private fun RoutingCall.signedIn() = !request.headers["Authorization"]?.removePrefix("Bearer")?.trim().isNullOrEmpty()

fun Route.discordShareRoutes() {
    get("/api/discord/guilds") {
        if (!call.signedIn()) return@get call.respond(HttpStatusCode.Unauthorized, mapOf("error" to "No active Discord session"))
        call.respond(listOf(DiscordShareStub.guild))
    }
    get("/api/discord/guilds/{id}/channels") {
        if (!call.signedIn()) return@get call.respond(HttpStatusCode.Unauthorized, mapOf("error" to "No active Discord session"))
        if (call.parameters["id"] != DiscordShareStub.guild.id) return@get call.respond(HttpStatusCode.NotFound, mapOf("error" to "Unknown server"))
        call.respond(DiscordShareStub.channels)
    }
}
