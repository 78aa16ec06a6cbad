/*
 * Holds a serializable snapshot of a Patreon connection and membership; defaults describe a
 * disconnected non-patron, so absent fields still decode.
 */
package com.garnonex.pitcrewhub.patreon.model

import kotlinx.serialization.Serializable

@Serializable
data class PatreonStatus(
    val connected: Boolean = false,
    val isPatron: Boolean = false,
    val patronStatus: String = "none",
    val tierName: String = "",
    val pledgeAmountCents: Int = 0,
    val fullName: String = "",
    val imageUrl: String = "",
    val email: String = "",
) {
    /**
     * Integer division drops the cents, so 550 gives "$5/mo"; zero or negative amounts give an
     * empty string.
     */
    val formattedPledge: String
        get() = if (pledgeAmountCents > 0) "\$${pledgeAmountCents / 100}/mo" else ""
}
