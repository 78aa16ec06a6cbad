// Stand-in for the app backend's leagues API (/api/leagues/...), its flag images (/api/flags/{cc}.png) and the
// Discord league share (/api/discord/share/league). It does the real work, kept in memory while the server runs:
// leagues, championships, tiers, race types, races, results, members and roles, league and tier drivers, CSV batch
// import. The caller is known by the bearer token it sends: whoever creates a league is its admin.
// Flags are plain placeholder images (one colour per code, with the code written on it).
package stubs

import com.garnonex.pitcrewhub.discord.ShareLeaguePayload
import com.garnonex.pitcrewhub.league.model.Championship
import com.garnonex.pitcrewhub.league.model.ChampionshipTier
import com.garnonex.pitcrewhub.league.model.ChampionshipTierDriver
import com.garnonex.pitcrewhub.league.model.DriverBatchImportResult
import com.garnonex.pitcrewhub.league.model.DriverImportRow
import com.garnonex.pitcrewhub.league.model.League
import com.garnonex.pitcrewhub.league.model.LeagueDriver
import com.garnonex.pitcrewhub.league.model.LeagueMember
import com.garnonex.pitcrewhub.league.model.RaceEvent
import com.garnonex.pitcrewhub.league.model.RaceResult
import com.garnonex.pitcrewhub.league.model.RaceType
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingCall
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.route
import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.Instant
import java.util.concurrent.atomic.AtomicLong
import javax.imageio.ImageIO

/** The stand-in's store; one per server process. */
object LeagueStore {
    private val nextId = AtomicLong(1)
    fun id() = nextId.getAndIncrement()
    val leagues = mutableListOf<League>()
    val championships = mutableListOf<Championship>()
    val tiers = mutableListOf<ChampionshipTier>()
    val raceTypes = mutableListOf<RaceType>()
    val races = mutableListOf<RaceEvent>()
    val results = mutableListOf<RaceResult>()
    val members = mutableListOf<LeagueMember>()
    val tierDrivers = mutableListOf<ChampionshipTierDriver>()
    val drivers = mutableListOf<LeagueDriver>()
    val leagueShares = mutableListOf<ShareLeaguePayload>()

    fun role(leagueId: Long, caller: String?): String {
        val league = leagues.find { it.id == leagueId } ?: return "GUEST"
        if (caller == null) return "GUEST"
        if (league.ownerDiscordId == caller) return "ADMIN"
        return members.find { it.leagueId == leagueId && it.discordUserId == caller }?.role ?: "GUEST"
    }

    fun leagueOfChampionship(id: Long) = championships.find { it.id == id }?.leagueId
    fun leagueOfTier(id: Long) = tiers.find { it.id == id }?.let { leagueOfChampionship(it.championshipId) }

    fun deleteChampionship(id: Long) {
        val tierIds = tiers.filter { it.championshipId == id }.map { it.id }
        val raceIds = races.filter { it.championshipId == id }.map { it.id }
        results.removeAll { it.raceEventId in raceIds || it.tierId in tierIds }
        tierDrivers.removeAll { it.tierId in tierIds }
        tiers.removeAll { it.championshipId == id }
        raceTypes.removeAll { it.championshipId == id }
        races.removeAll { it.championshipId == id }
        championships.removeAll { it.id == id }
    }

    fun deleteLeague(id: Long) {
        championships.filter { it.leagueId == id }.forEach { deleteChampionship(it.id!!) }
        members.removeAll { it.leagueId == id }
        drivers.removeAll { it.leagueId == id }
        leagues.removeAll { it.id == id }
    }

    /**
     * Adds or updates league drivers from CSV rows, matching on PSN handle. A row's league column that names one of the
     * league's tiers puts the driver in that tier (counted as linked); one that names neither the league nor a tier
     * gives a warning.
     */
    fun batchImport(leagueId: Long, rows: List<DriverImportRow>): DriverBatchImportResult {
        var created = 0; var updated = 0; var linked = 0
        val warnings = mutableListOf<String>()
        val league = leagues.first { it.id == leagueId }
        val leagueTiers = tiers.filter { leagueOfChampionship(it.championshipId) == leagueId }
        rows.forEachIndexed { i, row ->
            val handle = row.psnHandle?.trim().orEmpty()
            if (handle.isEmpty()) { warnings += "Row ${i + 1}: no PSN handle, skipped"; return@forEachIndexed }
            val member = row.discordHandle?.let { h -> members.find { it.leagueId == leagueId && it.discordUsername.equals(h, true) } }
            val old = drivers.find { it.leagueId == leagueId && it.psnHandle.equals(handle, true) }
            val driver = LeagueDriver(
                id = old?.id ?: id(), leagueId = leagueId, psnHandle = handle,
                psnName = row.psnName ?: old?.psnName, discordHandle = row.discordHandle ?: old?.discordHandle,
                discordName = row.discordName ?: old?.discordName, discordUserId = member?.discordUserId ?: old?.discordUserId,
                countryCode = row.countryCode ?: old?.countryCode, raceNumber = row.raceNumber ?: old?.raceNumber,
                role = old?.role ?: "DRIVER", status = old?.status ?: "ACTIVE", createdAt = old?.createdAt ?: Instant.now().toString()
            )
            if (old == null) { drivers += driver; created++ } else { drivers[drivers.indexOf(old)] = driver; updated++ }
            val ref = row.leagueNameOrId?.trim().orEmpty()
            val tier = leagueTiers.find { it.name.equals(ref, true) }
            val username = (row.discordHandle ?: handle).lowercase()
            when {
                ref.isEmpty() || ref == leagueId.toString() || ref.equals(league.name, true) -> {}
                tier != null -> {
                    if (tierDrivers.none { it.tierId == tier.id && it.discordUsername == username })
                        tierDrivers += ChampionshipTierDriver(id(), tier.id!!, member?.discordUserId, username, row.psnName ?: handle, row.raceNumber, Instant.now().toString())
                    linked++
                }
                else -> warnings += "Row ${i + 1}: '$ref' is neither this league nor one of its tiers"
            }
        }
        return DriverBatchImportResult(rows.size, created, updated, linked, warnings)
    }
}

private fun RoutingCall.caller(): String? =
    request.headers["Authorization"]?.removePrefix("Bearer")?.trim()?.takeIf { it.isNotEmpty() }

private fun RoutingCall.long(name: String) = parameters[name]?.toLongOrNull()

/** Runs [block] when the caller holds one of [roles] in the league, else answers 401/403/404. */
private suspend fun RoutingCall.asRole(leagueId: Long?, vararg roles: String, block: suspend () -> Unit) {
    val caller = caller()
    when {
        caller == null -> respond(HttpStatusCode.Unauthorized, mapOf("error" to "Not signed in"))
        leagueId == null || LeagueStore.leagues.none { it.id == leagueId } -> respond(HttpStatusCode.NotFound, mapOf("error" to "No such league"))
        LeagueStore.role(leagueId, caller) !in roles -> respond(HttpStatusCode.Forbidden, mapOf("error" to "Not allowed"))
        else -> block()
    }
}

private val EDITORS = arrayOf("ADMIN", "PIT_CREW")

/** Replaces the item whose id matches, or answers 404. */
private suspend fun <T> RoutingCall.replace(list: MutableList<T>, id: Long?, item: T, idOf: (T) -> Long?) {
    val i = list.indexOfFirst { idOf(it) == id }
    if (i < 0) respond(HttpStatusCode.NotFound, mapOf("error" to "Not found")) else { list[i] = item; respond(item as Any) }
}

private fun flagPng(code: String): ByteArray {
    val img = BufferedImage(80, 54, BufferedImage.TYPE_INT_RGB)
    val g = img.createGraphics()
    g.color = Color.getHSBColor((code.hashCode() and 0xff) / 255f, 0.6f, 0.55f)
    g.fillRect(0, 0, 80, 54)
    g.color = Color.WHITE
    g.font = Font(Font.SANS_SERIF, Font.BOLD, 26)
    g.drawString(code.uppercase(), 40 - g.fontMetrics.stringWidth(code.uppercase()) / 2, 36)
    g.dispose()
    return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
}

fun Route.leagueRoutes() {
    val s = LeagueStore
    get("/api/flags/{file}") {
        val code = call.parameters["file"]!!.removeSuffix(".png").lowercase()
        if (!Regex("[a-z]{2}").matches(code)) return@get call.respond(HttpStatusCode.NotFound)
        call.respondBytes(flagPng(code), ContentType.Image.PNG)
    }
    post("/api/discord/share/league") {
        if (call.caller() == null) return@post call.respond(HttpStatusCode.Unauthorized, mapOf("error" to "Not signed in"))
        s.leagueShares += call.receive<ShareLeaguePayload>()
        call.respond(mapOf("success" to true))
    }
    route("/api/leagues") {
        get { call.respond(s.leagues.toList()) }
        post {
            val caller = call.caller() ?: return@post call.respond(HttpStatusCode.Unauthorized, mapOf("error" to "Not signed in"))
            val league = call.receive<League>().copy(id = s.id(), ownerDiscordId = caller)
            s.leagues += league
            call.respond(league)
        }
        put("/{id}") {
            val id = call.long("id")
            call.asRole(id, "ADMIN") {
                val owner = s.leagues.first { it.id == id }.ownerDiscordId
                call.replace(s.leagues, id, call.receive<League>().copy(id = id, ownerDiscordId = owner)) { it.id }
            }
        }
        delete("/{id}") { val id = call.long("id"); call.asRole(id, "ADMIN") { s.deleteLeague(id!!); call.respond(HttpStatusCode.NoContent) } }
        get("/{id}/my-role") { call.respond(mapOf("role" to s.role(call.long("id") ?: -1, call.caller()))) }

        // championships
        get("/{id}/championships") { val id = call.long("id"); call.respond(s.championships.filter { it.leagueId == id }) }
        post("/{id}/championships") {
            val id = call.long("id")
            call.asRole(id, "ADMIN") { val c = call.receive<Championship>().copy(id = s.id(), leagueId = id!!); s.championships += c; call.respond(c) }
        }
        put("/{id}/championships/{cid}") {
            val id = call.long("id"); val cid = call.long("cid")
            call.asRole(id, "ADMIN") { call.replace(s.championships, cid, call.receive<Championship>().copy(id = cid, leagueId = id!!)) { it.id } }
        }
        delete("/{id}/championships/{cid}") {
            val id = call.long("id"); val cid = call.long("cid")
            call.asRole(id, "ADMIN") { s.deleteChampionship(cid ?: -1); call.respond(HttpStatusCode.NoContent) }
        }

        // tiers, race types and races of a championship: read by championship, written under the league
        get("/championships/{cid}/tiers") { val cid = call.long("cid"); call.respond(s.tiers.filter { it.championshipId == cid }) }
        get("/championships/{cid}/race-types") { val cid = call.long("cid"); call.respond(s.raceTypes.filter { it.championshipId == cid }) }
        get("/championships/{cid}/races") { val cid = call.long("cid"); call.respond(s.races.filter { it.championshipId == cid }) }
        route("/{id}/championships/{cid}") {
            post("/tiers") {
                val cid = call.long("cid")!!
                call.asRole(s.leagueOfChampionship(cid), *EDITORS) { val t = call.receive<ChampionshipTier>().copy(id = s.id(), championshipId = cid); s.tiers += t; call.respond(t) }
            }
            put("/tiers/{tid}") {
                val cid = call.long("cid")!!; val tid = call.long("tid")
                call.asRole(s.leagueOfChampionship(cid), *EDITORS) { call.replace(s.tiers, tid, call.receive<ChampionshipTier>().copy(id = tid, championshipId = cid)) { it.id } }
            }
            delete("/tiers/{tid}") {
                val cid = call.long("cid")!!; val tid = call.long("tid")
                call.asRole(s.leagueOfChampionship(cid), *EDITORS) {
                    s.results.removeAll { it.tierId == tid }; s.tierDrivers.removeAll { it.tierId == tid }; s.tiers.removeAll { it.id == tid }
                    call.respond(HttpStatusCode.NoContent)
                }
            }
            post("/race-types") {
                val cid = call.long("cid")!!
                call.asRole(s.leagueOfChampionship(cid), *EDITORS) { val t = call.receive<RaceType>().copy(id = s.id(), championshipId = cid); s.raceTypes += t; call.respond(t) }
            }
            put("/race-types/{rid}") {
                val cid = call.long("cid")!!; val rid = call.long("rid")
                call.asRole(s.leagueOfChampionship(cid), *EDITORS) { call.replace(s.raceTypes, rid, call.receive<RaceType>().copy(id = rid, championshipId = cid)) { it.id } }
            }
            delete("/race-types/{rid}") {
                val cid = call.long("cid")!!; val rid = call.long("rid")
                call.asRole(s.leagueOfChampionship(cid), *EDITORS) {
                    val raceIds = s.races.filter { it.raceTypeId == rid }.map { it.id }
                    s.results.removeAll { it.raceEventId in raceIds }; s.races.removeAll { it.raceTypeId == rid }; s.raceTypes.removeAll { it.id == rid }
                    call.respond(HttpStatusCode.NoContent)
                }
            }
            post("/races") {
                val cid = call.long("cid")!!
                call.asRole(s.leagueOfChampionship(cid), *EDITORS) { val r = call.receive<RaceEvent>().copy(id = s.id(), championshipId = cid); s.races += r; call.respond(r) }
            }
            put("/races/{rid}") {
                val cid = call.long("cid")!!; val rid = call.long("rid")
                call.asRole(s.leagueOfChampionship(cid), *EDITORS) { call.replace(s.races, rid, call.receive<RaceEvent>().copy(id = rid, championshipId = cid)) { it.id } }
            }
            delete("/races/{rid}") {
                val cid = call.long("cid")!!; val rid = call.long("rid")
                call.asRole(s.leagueOfChampionship(cid), *EDITORS) { s.results.removeAll { it.raceEventId == rid }; s.races.removeAll { it.id == rid }; call.respond(HttpStatusCode.NoContent) }
            }
        }

        // results: one per driver, race and tier (saving again replaces it)
        get("/races/{rid}/tiers/{tid}/results") {
            val rid = call.long("rid"); val tid = call.long("tid")
            call.respond(s.results.filter { it.raceEventId == rid && it.tierId == tid }.sortedBy { it.position })
        }
        post("/{id}/races/{rid}/tiers/{tid}/results") {
            val rid = call.long("rid")!!; val tid = call.long("tid")!!
            val leagueId = s.races.find { it.id == rid }?.let { s.leagueOfChampionship(it.championshipId) }
            call.asRole(leagueId, "ADMIN", "PIT_CREW", "STEWARD") {
                val sent = call.receive<RaceResult>()
                val old = s.results.find { it.raceEventId == rid && it.tierId == tid && it.discordId == sent.discordId }
                s.results.remove(old)
                val r = sent.copy(id = old?.id ?: s.id(), raceEventId = rid, tierId = tid)
                s.results += r
                call.respond(r)
            }
        }

        // members
        get("/{id}/members") { val id = call.long("id"); call.asRole(id, "ADMIN", "PIT_CREW", "STEWARD", "DRIVER") { call.respond(s.members.filter { it.leagueId == id }) } }
        post("/{id}/members") {
            val id = call.long("id")
            call.asRole(id, "ADMIN") {
                val sent = call.receive<LeagueMember>()
                val old = s.members.find { it.leagueId == id && it.discordUsername.equals(sent.discordUsername, true) }
                val m = sent.copy(id = old?.id ?: s.id(), leagueId = id!!, discordUserId = sent.discordUserId ?: old?.discordUserId,
                    createdAt = old?.createdAt ?: Instant.now().toString())
                s.members.remove(old); s.members += m
                call.respond(m)
            }
        }
        delete("/{id}/members/{mid}") {
            val id = call.long("id"); val mid = call.long("mid")
            call.asRole(id, "ADMIN") { if (s.members.removeAll { it.id == mid }) call.respond(HttpStatusCode.NoContent) else call.respond(HttpStatusCode.NotFound) }
        }

        // tier drivers
        get("/tiers/{tid}/drivers") { val tid = call.long("tid"); call.respond(s.tierDrivers.filter { it.tierId == tid }) }
        post("/{id}/tiers/{tid}/drivers") {
            val tid = call.long("tid")!!
            call.asRole(s.leagueOfTier(tid), *EDITORS) {
                val sent = call.receive<ChampionshipTierDriver>()
                if (s.tierDrivers.any { it.tierId == tid && it.discordUsername.equals(sent.discordUsername, true) })
                    return@asRole call.respond(HttpStatusCode.Conflict, mapOf("error" to "Driver already in this tier"))
                val d = sent.copy(id = s.id(), tierId = tid, createdAt = Instant.now().toString())
                s.tierDrivers += d
                call.respond(d)
            }
        }
        delete("/{id}/tiers/{tid}/drivers/{did}") {
            val tid = call.long("tid")!!; val did = call.long("did")
            call.asRole(s.leagueOfTier(tid), *EDITORS) {
                if (s.tierDrivers.removeAll { it.tierId == tid && it.id == did }) call.respond(HttpStatusCode.NoContent) else call.respond(HttpStatusCode.NotFound)
            }
        }

        // league drivers
        get("/{id}/drivers") { val id = call.long("id"); call.asRole(id, "ADMIN", "PIT_CREW", "STEWARD", "DRIVER") { call.respond(s.drivers.filter { it.leagueId == id }) } }
        post("/{id}/drivers") {
            val id = call.long("id")
            call.asRole(id, *EDITORS) {
                val sent = call.receive<LeagueDriver>()
                val old = s.drivers.find { it.leagueId == id && (it.id == sent.id || it.psnHandle.equals(sent.psnHandle, true)) }
                val d = sent.copy(id = old?.id ?: s.id(), leagueId = id!!, createdAt = old?.createdAt ?: Instant.now().toString())
                s.drivers.remove(old); s.drivers += d
                call.respond(d)
            }
        }
        post("/{id}/drivers/batch-import") { val id = call.long("id"); call.asRole(id, *EDITORS) { call.respond(s.batchImport(id!!, call.receive<List<DriverImportRow>>())) } }
        delete("/{id}/drivers/{did}") {
            val id = call.long("id"); val did = call.long("did")
            call.asRole(id, *EDITORS) { if (s.drivers.removeAll { it.leagueId == id && it.id == did }) call.respond(HttpStatusCode.NoContent) else call.respond(HttpStatusCode.NotFound) }
        }
    }
}
