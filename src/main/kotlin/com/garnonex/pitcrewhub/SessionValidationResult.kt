/*
 * Represents the outcomes of checking a session: a validated user, a rejected token, or a network
 * failure whose message may be null.
 */
package com.garnonex.pitcrewhub

sealed class SessionValidationResult {
    data class Success(val user: UserValidationResponse) : SessionValidationResult()
    data object InvalidToken : SessionValidationResult()
    data class NetworkError(val message: String?) : SessionValidationResult()
}
