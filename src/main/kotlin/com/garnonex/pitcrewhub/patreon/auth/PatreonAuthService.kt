package com.garnonex.pitcrewhub.patreon.auth

import io.ktor.util.generateNonce

/**
 * Centralized service for Patreon OAuth authentication logic.
 *
 * Provides shared configuration and flow helpers.
 */
object PatreonAuthService {
    // Placeholder client ID - get actual value from Patreon Developer Portal
    const val PATREON_CLIENT_ID_PLACEHOLDER = "YOUR_PATREON_CLIENT_ID"

    // Redirect URI used in the OAuth authorization request
    const val PATREON_REDIRECT_URI = "http://localhost:8888/api/auth/patreon/redirect"

    // Campaign URL for subscribing
    const val PATREON_CAMPAIGN_URL = "https://www.patreon.com/example-campaign"

    /**
     * Generates a random state token for CSRF protection.
     *
     * Uses 32-character alphanumeric string.
     */
    fun generateRandomState(): String {
        val chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        // This is the largest multiple of 62 not above 256: 256 - 256 % 62 = 248. Bytes 248..255
        // are dropped so each character comes from exactly four byte values, which keeps the pick
        // unbiased.
        val limit = 256 - 256 % chars.length
        val builder = StringBuilder()
        // Rejected bytes can leave the string short after one 32-byte batch, so more batches are
        // drawn until there are 32 characters.
        while (builder.length < 32) {
            for (byte in generateNonce(32)) {
                // Byte is signed, and masking maps it to 0..255.
                val value = byte.toInt() and 0xFF
                if (value < limit && builder.length < 32) {
                    builder.append(chars[value % chars.length])
                }
            }
        }
        return builder.toString()
    }

    /**
     * Builds the Patreon OAuth authorization URL.
     *
     * @param clientId Patreon OAuth client ID (defaults to placeholder)
     * @param state Random state token for CSRF protection
     * @return Complete Patreon OAuth authorization URL
     */
    fun buildAuthorizationUrl(
        clientId: String = PATREON_CLIENT_ID_PLACEHOLDER,
        state: String,
    ): String {
        // Already percent-encoded: %20 is a space, and %5B and %5D are the brackets of
        // identity[email].
        val scope = "identity%20identity%5Bemail%5D%20campaigns%20campaigns.members"
        return "https://www.patreon.com/oauth2/authorize?" +
            "response_type=code&" +
            "client_id=$clientId&" +
            "redirect_uri=$PATREON_REDIRECT_URI&" +
            "scope=$scope&" +
            "state=$state"
    }

    /**
     * Convenience method to prepare everything needed for Patreon OAuth flow.
     *
     * @param clientId Patreon OAuth client ID (defaults to placeholder)
     * @return Pair of (state, authorizationUrl)
     */
    fun preparePatreonOAuthFlow(clientId: String = PATREON_CLIENT_ID_PLACEHOLDER): Pair<String, String> {
        val state = generateRandomState()
        val authUrl = buildAuthorizationUrl(clientId, state)
        return Pair(state, authUrl)
    }
}
