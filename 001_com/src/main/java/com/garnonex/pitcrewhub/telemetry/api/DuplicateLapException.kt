/*
 * Exception for a lap that has already been shared, carrying that lap's id.
 */
package com.garnonex.pitcrewhub.telemetry.api

class DuplicateLapException(val lapId: String) : Exception("Lap already shared")
