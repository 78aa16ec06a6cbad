// Stand-in for the app's backend (the *.example hosts): one local HTTP server that listens on 127.0.0.1 only.
// Each area adds its routes in a file of its own beside this one and one line in `stubRoutes`.
// Start it with `mvn -B -q test-compile exec:java@stubs` (port 8787, or the first argument), then start the app
// with PITCREWHUB_SERVER=http://127.0.0.1:8787.
package stubs

import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.routing.Route
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import kotlinx.serialization.json.Json

fun Route.stubRoutes() {
    gameStatsRoutes()
    accountRoutes()
    leagueRoutes()
    broadcastRoutes()
    lapRoutes()
    discordLapShareRoutes()
    discordShareRoutes()
    voiceRoutes()
}

fun Application.stubModule() {
    install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true; encodeDefaults = true }) }
    install(WebSockets)
    routing { stubRoutes() }
}

/** Starts the stand-in server on 127.0.0.1; port 0 takes a free port (tests). */
fun startStubServer(port: Int = 8787, wait: Boolean = false): EmbeddedServer<*, *> =
    embeddedServer(CIO, host = "127.0.0.1", port = port) { stubModule() }.start(wait = wait)

fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toIntOrNull() ?: 8787
    println("Stand-in server on http://127.0.0.1:$port")
    startStubServer(port, wait = true)
}
