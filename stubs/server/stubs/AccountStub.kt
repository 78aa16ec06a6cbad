// Stand-in for the backend's account routes (Discord sign-in and session check, the user's avatar), Patreon
// and the update server's version.json. Plain stand-ins, not the real services:
// - Discord sign-in approves every state for one stand-in user, the first time the app polls for it;
//   a session token is valid when this stand-in issued it (it carries a MAC, so it outlives a restart).
//   There are two stand-in users (for sharing laps between them); STUB_DISCORD_USER=2 makes sign-in
//   approve the second one. A token names its user.
// - Patreon links the account when asked, and answers "not a patron" always.
// - version.json offers STUB_LATEST_VERSION (default 4.1.0) with STUB_MIN_REQUIRED_VERSION (default none).
package stubs

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.imageio.ImageIO
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

object AccountStub {
    const val USERNAME = "standin_driver"
    const val GLOBAL_NAME = "Stand-in Driver"
    const val DISCORD_ID = "100000000000000001"

    /** A stand-in Discord account. */
    data class Account(val discordId: String, val username: String, val globalName: String)

    val accounts = listOf(
        Account(DISCORD_ID, USERNAME, GLOBAL_NAME),
        Account("100000000000000002", "second_driver", "Second Driver")
    )

    /** The account that Discord sign-in approves. */
    var signInAccount: Account = accounts[if (System.getenv("STUB_DISCORD_USER") == "2") 1 else 0]

    var latestVersion: String = System.getenv("STUB_LATEST_VERSION") ?: "4.1.0"
    var minRequiredVersion: String? = System.getenv("STUB_MIN_REQUIRED_VERSION")

    private val key = SecretKeySpec("pitcrewhub-stand-in".toByteArray(), "HmacSHA256")
    private val tokensByState = ConcurrentHashMap<String, String>()
    private val patreonStates = ConcurrentHashMap<String, String>()
    private val patreonLinked = ConcurrentHashMap.newKeySet<String>()

    private fun mac(nonce: String): String =
        Mac.getInstance("HmacSHA256").apply { init(key) }.doFinal(nonce.toByteArray()).joinToString("") { "%02x".format(it) }

    fun issueToken(account: Account = signInAccount): String {
        val nonce = account.discordId + "-" + ByteArray(16).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
        return "$nonce.${mac(nonce)}"
    }

    /** The account a token issued here belongs to, or null. */
    fun accountOf(token: String?): Account? =
        if (!isIssued(token)) null else accounts.firstOrNull { token!!.startsWith(it.discordId + "-") } ?: accounts[0]

    fun isIssued(token: String?): Boolean {
        val parts = token?.split('.') ?: return false
        return parts.size == 2 && mac(parts[0]) == parts[1]
    }

    fun bearer(call: ApplicationCall): String? =
        call.request.headers["Authorization"]?.removePrefix("Bearer ")?.takeIf { isIssued(it) }

    fun user(account: Account = signInAccount): JsonObject = buildJsonObject {
        put("username", account.username)
        put("globalName", account.globalName)
        put("avatarUrl", "https://app.example/avatars/${account.discordId}/standin.png")
        put("discordId", account.discordId)
    }

    fun patreonStatus(connected: Boolean): JsonObject = buildJsonObject {
        put("connected", connected)
        put("isPatron", false)
        put("patronStatus", "none")
        put("fullName", if (connected) GLOBAL_NAME else "")
    }

    fun linkPatreon(token: String, state: String) { patreonStates[state] = token }

    /** The state's account is linked once its status is asked for; unknown states stay unconnected. */
    fun patreonStatusFor(state: String): JsonObject {
        val token = patreonStates[state] ?: return patreonStatus(false)
        patreonLinked += token
        return patreonStatus(true)
    }

    fun isPatreonLinked(token: String) = token in patreonLinked

    fun tokenForState(state: String): String = tokensByState.getOrPut(state) { issueToken() }

    fun accountForState(state: String): Account = accountOf(tokenForState(state))!!

    /** A plain placeholder avatar: one solid orange square. */
    val avatarPng: ByteArray by lazy {
        val img = BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 128) for (y in 0 until 128) img.setRGB(x, y, 0xF97316)
        ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }
}

fun Route.accountRoutes() {
    get("/api/auth/discord/status") {
        val state = call.request.queryParameters["state"]
        if (state.isNullOrBlank()) return@get call.respond(HttpStatusCode.BadRequest, buildJsonObject { put("status", "ERROR") })
        call.respond(buildJsonObject {
            put("status", "SUCCESS")
            put("sessionToken", AccountStub.tokenForState(state))
            AccountStub.user(AccountStub.accountForState(state)).forEach { (k, v) -> put(k, v) }
        })
    }
    get("/api/auth/validate") {
        val account = AccountStub.accountOf(AccountStub.bearer(call))
        if (account == null) call.respond(HttpStatusCode.Unauthorized, buildJsonObject { put("error", "invalid session") })
        else call.respond(AccountStub.user(account))
    }
    get("/avatars/{id}/{file}") { call.respondBytes(AccountStub.avatarPng, ContentType.Image.PNG) }

    get("/api/patreon/client-id") { call.respond(buildJsonObject { put("clientId", "stand-in-patreon-client") }) }
    post("/api/patreon/link") {
        val token = AccountStub.bearer(call) ?: return@post call.respond(HttpStatusCode.Unauthorized, buildJsonObject { })
        val state = call.request.queryParameters["state"] ?: return@post call.respond(HttpStatusCode.BadRequest, buildJsonObject { })
        AccountStub.linkPatreon(token, state)
        call.respond(buildJsonObject { put("registered", true) })
    }
    get("/api/auth/patreon/status") {
        call.respond(AccountStub.patreonStatusFor(call.request.queryParameters["state"].orEmpty()))
    }
    get("/api/patreon/profile") {
        val token = AccountStub.bearer(call) ?: return@get call.respond(HttpStatusCode.Unauthorized, buildJsonObject { })
        call.respond(AccountStub.patreonStatus(AccountStub.isPatreonLinked(token)))
    }

    get("/version.json") {
        call.respond(buildJsonObject {
            put("latestVersion", AccountStub.latestVersion)
            put("minRequiredVersion", AccountStub.minRequiredVersion)
            put("releaseDate", "2026-12-01")
            put("title", "Pit Crew Hub v${AccountStub.latestVersion}")
            put("releaseNotesUrl", "https://updates.example/notes")
            putJsonArray("highlights") { add(kotlinx.serialization.json.JsonPrimitive("Stand-in release")) }
            putJsonObject("downloadUrls") { put("linux", "https://updates.example/download/linux") }
        })
    }
}
