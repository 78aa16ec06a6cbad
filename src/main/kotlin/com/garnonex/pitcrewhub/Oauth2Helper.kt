/*
 * Runs a Discord OAuth2 sign-in and keeps the session it produces. A shared Ktor client talks to
 * the auth endpoints, and a preferences DataStore holds the OAuth state and the session fields.
 * The hex state from generateSecureOAuthState goes into both discordAuthUrl and pollAuthStatus,
 * and polling repeats until the server reports SUCCESS or time runs out. saveSession or
 * saveGuestSession writes the session, the read functions return one key each, clearSession
 * removes the session keys, and validateSession checks a stored token.
 */
package com.garnonex.pitcrewhub

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.edit
import co.touchlab.kermit.Logger
import io.ktor.client.HttpClient
import io.ktor.client.plugins.api.createClientPlugin
import io.ktor.client.call.body
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.Url
import io.ktor.http.URLProtocol
import io.ktor.http.isSecure
import io.ktor.http.isWebsocket
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.Json
import org.kotlincrypto.random.CryptoRand

// The setting PITCREWHUB_SERVER (e.g. http://127.0.0.1:8787) sends every request to that server,
// keeping path and query; unset, the URLs in the code stand.
private val serverOverride: Url? = System.getenv("PITCREWHUB_SERVER")?.takeIf { it.isNotBlank() }?.let { Url(it) }

/**
 * ignoreUnknownKeys lets the response types declare only the fields they read, and isLenient
 * accepts JSON that is not strictly formed.
 */
val httpClient = HttpClient {
    install(ContentNegotiation) {
        json(Json {
            ignoreUnknownKeys = true
            prettyPrint = true
            isLenient = true
        })
    }
    serverOverride?.let { server ->
        install(createClientPlugin("ServerOverride") {
            onRequest { request, _ ->
                // A websocket stays a websocket, on the server's scheme.
                request.url.protocol = if (!request.url.protocol.isWebsocket()) server.protocol
                    else if (server.protocol.isSecure()) URLProtocol.WSS else URLProtocol.WS
                request.url.host = server.host
                request.url.port = server.port
            }
        })
    }
}

/**
 * The top-level val already compiles to a JVM getter named getHttpClient, so this function needs a
 * different JVM name to avoid a signature clash.
 */
@JvmName("sharedHttpClient")
fun getHttpClient(): HttpClient = httpClient

private val discordAuth: MutableState<Boolean> = mutableStateOf(false)

/**
 * The state is appended without encoding, so it must already be URL-safe, as the hex from
 * generateSecureOAuthState is.
 */
fun discordAuthUrl(state: String): String =
    "https://discord.com/oauth2/authorize?client_id=YOUR_DISCORD_CLIENT_ID&response_type=code&redirect_uri=https%3A%2F%2Fapp.example%2Fapi%2Fauth%2Fdiscord%2Fredirect&scope=identify+email+guilds&state=" + state

private val logger = Logger.withTag("Oauth2Helper")

// Random bytes encoded as lowercase hex, two characters per byte
fun generateSecureOAuthState(byteLength: Int = 32): String {
    val rng = CryptoRand.Default
    val bytes = rng.nextBytes(ByteArray(byteLength))
    // toUByte keeps bytes above 127 from printing as negative, so -1 becomes "ff" and not "-1",
    // and padStart turns 5 into "05"; the default 32 bytes give 64 characters.
    return bytes.joinToString("") { byte ->
        byte.toUByte().toString(16).padStart(2, '0')
    }
}

private val OAUTH_STATE_KEY = stringPreferencesKey("oauth_state")
internal val SESSION_TOKEN_KEY = stringPreferencesKey("session_token")
internal val USERNAME_KEY = stringPreferencesKey("username")
internal val AVATAR_URL_KEY = stringPreferencesKey("avatar_url")
internal val GLOBAL_NAME_KEY = stringPreferencesKey("global_name")
internal val DISCORD_ID_KEY = stringPreferencesKey("discord_id")

suspend fun saveState(state: String) {
    // Overwrites any state saved earlier, so only the latest one is kept.
    dataStore.edit { prefs -> prefs[OAUTH_STATE_KEY] = state }
}

suspend fun saveSession(
    sessionToken: String, username: String, avatarUrl: String,
    globalName: String?, discordId: String?
) {
    // All five fields change in one edit, and a null name or ID removes the old value so none is
    // left over from an earlier account.
    dataStore.edit { prefs ->
        prefs[SESSION_TOKEN_KEY] = sessionToken
        prefs[USERNAME_KEY] = username
        prefs[AVATAR_URL_KEY] = avatarUrl
        if (globalName != null) prefs[GLOBAL_NAME_KEY] = globalName else prefs.remove(GLOBAL_NAME_KEY)
        if (discordId != null) prefs[DISCORD_ID_KEY] = discordId else prefs.remove(DISCORD_ID_KEY)
    }
}

suspend fun saveGuestSession(username: String) {
    // Removing the token means readSessionToken returns null for a guest, while readSavedUsername
    // still returns the name.
    dataStore.edit { prefs ->
        prefs[USERNAME_KEY] = username
        prefs.remove(SESSION_TOKEN_KEY)
        prefs.remove(AVATAR_URL_KEY)
        prefs.remove(GLOBAL_NAME_KEY)
        prefs.remove(DISCORD_ID_KEY)
    }
}

suspend fun clearSession() {
    dataStore.edit { prefs ->
        prefs.remove(SESSION_TOKEN_KEY)
        prefs.remove(USERNAME_KEY)
        prefs.remove(AVATAR_URL_KEY)
        prefs.remove(GLOBAL_NAME_KEY)
        prefs.remove(DISCORD_ID_KEY)
    }
    // Runs only after the preferences edit has finished.
    AvatarManager.clear()
}

suspend fun readSessionToken(): String? {
    // first() takes one snapshot of the stored preferences and returns null when no token is
    // saved.
    val prefs = dataStore.data.map { preferences ->
        preferences[SESSION_TOKEN_KEY]
    }.first()
    return prefs
}

suspend fun readSavedUsername(): String? {
    val prefs = dataStore.data.map { preferences ->
        preferences[USERNAME_KEY]
    }.first()
    return prefs
}

// Checks the auth status up to 45 times, waiting 2 seconds after each unsuccessful try
suspend fun pollAuthStatus(state: String): AuthStatusResponse? {
    // A non-SUCCESS reply and an exception both lead to the 2-second wait, and the wait also
    // follows the last try, so failure returns null after about 90 seconds plus request time.
    repeat(45) { _ ->
        try {
            val response = httpClient.get("https://app.example/api/auth/discord/status") {
                parameter("state", state)
            }
            val result = response.body<AuthStatusResponse>()
            if (result.status == "SUCCESS") return result
        } catch (e: Exception) {
            logger.e(e) { "Polling status check error" }
        }
        delay(2000)
    }
    return null
}

// Checks the auth status every 2 seconds for up to timeoutSeconds, telling onRemaining the seconds
// left after each second of waiting
suspend fun pollAuthStatus(state: String, timeoutSeconds: Int, onRemaining: (Int) -> Unit = {}): AuthStatusResponse? {
    // Decremented once per second of waiting. A timeout of zero or less returns null without
    // sending a request.
    var remaining = timeoutSeconds
    while (remaining > 0) {
        try {
            val result = httpClient.get("https://app.example/api/auth/discord/status") {
                parameter("state", state)
            }.body<AuthStatusResponse>()
            if (result.status == "SUCCESS") return result
        } catch (e: Exception) {
            logger.e(e) { "Polling status check error" }
        }
        // minOf stops the last wait from overshooting: with 5 seconds the code checks, waits 2 (4,
        // 3), checks, waits 2 (2, 1), checks, waits 1 (0), then returns null.
        repeat(minOf(2, remaining)) {
            delay(1000)
            onRemaining(--remaining)
        }
    }
    return null
}

/**
 * Only 401 and 403 count as a rejected token. Other statuses and any exception, including a body
 * that fails to parse, become NetworkError.
 */
suspend fun validateSession(token: String): SessionValidationResult {
    return try {
        val response = httpClient.get("https://app.example/api/auth/validate") {
            header(HttpHeaders.Authorization, "Bearer $token")
        }

        when (response.status) {
            HttpStatusCode.OK -> {
                val body = response.body<UserValidationResponse>()
                SessionValidationResult.Success(body)
            }
            HttpStatusCode.Unauthorized, HttpStatusCode.Forbidden -> {
                SessionValidationResult.InvalidToken
            }
            else -> {
                logger.w { "Session validation returned unexpected status: ${response.status}" }
                SessionValidationResult.NetworkError("HTTP ${response.status}")
            }
        }
    } catch (e: Exception) {
        logger.e(e) { "Session validation network error: ${e.message}" }
        SessionValidationResult.NetworkError(e.message)
    }
}

/**
 * Each call reads its own snapshot, so values read through separate calls can differ if a save
 * happens between them.
 */
suspend fun readSavedAvatarUrl(): String? = dataStore.data.map { it[AVATAR_URL_KEY] }.first()
suspend fun readSavedGlobalName(): String? = dataStore.data.map { it[GLOBAL_NAME_KEY] }.first()
suspend fun readSavedDiscordId(): String? = dataStore.data.map { it[DISCORD_ID_KEY] }.first()
