/*
 * Exception whose message is fixed and which exposes the lap id as a property.
 */
package com.garnonex.pitcrewhub.telemetry.api

class DuplicateLapException(
    val lapId: String
) : Exception("Lap already shared")
