// Stand-in for the live broadcast relay (wss://relay.example) and its overlay host (broadcast-host.example), in the
// same server: rooms are created by POST /api/broadcast/sessions and read by GET /api/broadcast/sessions/{room};
// the websocket /ws/broadcast?room=&role=driver|spectator passes each binary frame a driver sends to the
// spectators of the same room, tells drivers their index and the spectator count, and closes with 4003 (unknown
// room, or a driver without a token) or 4009 (the same driver connected again elsewhere). /overlay/tower.html and
// /overlay/duel.html are plain pages that watch a room through that websocket; the session's overlay links point at
// this server. Kept in memory while the server runs.
package stubs

import com.garnonex.pitcrewhub.broadcast.BroadcastSessionInfo
import com.garnonex.pitcrewhub.broadcast.BroadcastSessionStatus
import com.garnonex.pitcrewhub.broadcast.CreateBroadcastSessionRequest
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.random.Random

object BroadcastRelay {
    class Driver(val token: String, val index: Int, val session: DefaultWebSocketServerSession)

    class Room(val code: String, val readKey: String, val title: String?, val maxDrivers: Int, val baseUrl: String) {
        val createdAtMs = System.currentTimeMillis()
        @Volatile var lastActivityMs = createdAtMs
        val drivers = CopyOnWriteArrayList<Driver>()
        val spectators = CopyOnWriteArrayList<DefaultWebSocketServerSession>()

        fun info() = BroadcastSessionInfo(
            roomCode = code, readKey = readKey,
            spectatorUrl = "${baseUrl.replace("http", "ws")}/ws/broadcast?room=$code&role=spectator",
            overlayTowerUrl = "$baseUrl/overlay/tower.html?room=$code", overlayDuelUrl = "$baseUrl/overlay/duel.html?room=$code",
            activeDrivers = drivers.size, spectatorCount = spectators.size
        )

        fun status() = BroadcastSessionStatus(
            roomCode = code, active = true, connectedDrivers = drivers.size, connectedSpectators = spectators.size,
            createdAtMs = createdAtMs, lastActivityMs = lastActivityMs, spectatorUrl = info().spectatorUrl,
            timingTowerOverlayUrl = info().overlayTowerUrl, duelOverlayUrl = info().overlayDuelUrl
        )

        suspend fun tellDrivers() = drivers.forEach { d ->
            runCatching { d.session.send(Frame.Text("""{"type":"status","driverIndex":${d.index},"spectators":${spectators.size}}""")) }
        }
    }

    val rooms = ConcurrentHashMap<String, Room>()

    fun newCode(): String {
        val letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        while (true) {
            val code = (1..6).map { letters[Random.nextInt(letters.length)] }.joinToString("")
            if (!rooms.containsKey(code)) return code
        }
    }
}

fun Route.broadcastRoutes() {
    val relay = BroadcastRelay
    post("/api/broadcast/sessions") {
        if (call.request.headers["Authorization"]?.removePrefix("Bearer")?.trim().isNullOrEmpty())
            return@post call.respond(HttpStatusCode.Unauthorized, mapOf("error" to "Not signed in"))
        val request = call.receive<CreateBroadcastSessionRequest>()
        val base = "http://${call.request.local.serverHost}:${call.request.local.serverPort}"
        val room = BroadcastRelay.Room(relay.newCode(), Random.nextLong().toULong().toString(16), request.title, request.maxDrivers, base)
        relay.rooms[room.code] = room
        call.respond(room.info())
    }
    get("/api/broadcast/sessions/{room}") {
        val room = relay.rooms[call.parameters["room"]!!.uppercase()] ?: return@get call.respond(HttpStatusCode.NotFound, mapOf("error" to "No such room"))
        call.respond(room.status())
    }
    get("/overlay/{page}") {
        val mode = call.parameters["page"]!!.removeSuffix(".html")
        if (mode != "tower" && mode != "duel") return@get call.respond(HttpStatusCode.NotFound)
        call.respondText(OVERLAY_PAGE.replace("MODE", mode), ContentType.Text.Html)
    }
    webSocket("/ws/broadcast") {
        val room = relay.rooms[call.request.queryParameters["room"].orEmpty().uppercase()]
            ?: return@webSocket close(CloseReason(4003, "Unknown room"))
        if (call.request.queryParameters["role"] == "driver") {
            val token = call.request.queryParameters["token"].orEmpty()
            if (token.isBlank()) return@webSocket close(CloseReason(4003, "Sign in to stream"))
            room.drivers.filter { it.token == token }.forEach {
                room.drivers.remove(it)
                it.session.close(CloseReason(4009, "Taken over by another client"))
            }
            if (room.drivers.size >= room.maxDrivers) return@webSocket close(CloseReason(4003, "Room is full"))
            val index = (0 until room.maxDrivers).first { i -> room.drivers.none { it.index == i } }
            val me = BroadcastRelay.Driver(token, index, this)
            room.drivers += me
            room.tellDrivers()
            try {
                for (frame in incoming) {
                    if (frame !is Frame.Binary) continue
                    room.lastActivityMs = System.currentTimeMillis()
                    val bytes = frame.data
                    room.spectators.forEach { runCatching { it.send(Frame.Binary(true, bytes)) } }
                }
            } finally {
                room.drivers.remove(me)
            }
        } else {
            room.spectators += this
            room.tellDrivers()
            try {
                for (frame in incoming) { /* spectators only listen */ }
            } finally {
                room.spectators.remove(this)
                room.tellDrivers()
            }
        }
    }
}

/** The overlay page: the room's drivers from their latest frames, by race position (tower) or the first two (duel). */
private const val OVERLAY_PAGE = """<!DOCTYPE html>
<html><head><meta charset="utf-8"><title>Pit Crew Hub MODE overlay</title>
<style>body{background:#0f172a;color:#fff;font:16px sans-serif;margin:12px}.row{display:flex;gap:12px;padding:6px 10px;margin:4px 0;background:#1e293b;border-radius:6px}
.pos{color:#f59e0b;font-weight:bold;width:2em}.name{width:10em;font-weight:bold}#status{color:#94a3b8}</style></head>
<body><div id="status">Connecting...</div><div id="rows"></div>
<script>
const room = new URLSearchParams(location.search).get('room');
const drivers = {};
const ws = new WebSocket((location.protocol === 'https:' ? 'wss://' : 'ws://') + location.host + '/ws/broadcast?role=spectator&room=' + room);
ws.binaryType = 'arraybuffer';
ws.onopen = () => document.getElementById('status').textContent = 'Room ' + room;
ws.onclose = e => document.getElementById('status').textContent = 'Closed: ' + (e.reason || e.code);
const ms = t => t < 0 ? '-' : Math.floor(t / 60000) + ':' + ((t % 60000) / 1000).toFixed(3).padStart(6, '0');
ws.onmessage = e => {
  const v = new DataView(e.data);
  if (e.data.byteLength !== 72 || v.getUint16(0, true) !== 0x5043) return;
  const name = new TextDecoder().decode(new Uint8Array(e.data, 56, 16)).replace(/\0+$/, '');
  drivers[v.getUint8(3)] = {name, lapTime: v.getInt32(8, true), best: v.getInt32(12, true), speed: v.getUint16(32, true) / 10,
    gear: v.getInt8(38), pos: v.getUint8(39), lap: v.getUint8(49), pit: v.getUint16(50, true) & 1};
  let list = Object.values(drivers).sort((a, b) => a.pos - b.pos);
  if ('MODE' === 'duel') list = list.slice(0, 2);
  document.getElementById('rows').innerHTML = list.map(d => '<div class="row"><span class="pos">P' + d.pos + '</span><span class="name">' + d.name +
    '</span><span>Lap ' + d.lap + '</span><span>' + ms(d.lapTime) + '</span><span>best ' + ms(d.best) + '</span><span>' + d.speed.toFixed(0) +
    ' km/h</span><span>G' + d.gear + '</span>' + (d.pit ? '<span>PIT</span>' : '') + '</div>').join('');
};
</script></body></html>
"""
