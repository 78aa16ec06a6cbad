/*
 * Exception subclass that carries only a caller-supplied message.
 */
package com.garnonex.pitcrewhub.telemetry.api

class AuthenticationRequiredException(
    message: String
) : Exception(message)
