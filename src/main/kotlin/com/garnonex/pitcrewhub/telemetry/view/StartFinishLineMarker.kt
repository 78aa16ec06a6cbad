/*
 * Holds a point on the x–z plane and a direction given by its x and z components.
 */
package com.garnonex.pitcrewhub.telemetry.view

data class StartFinishLineMarker(val x: Float, val z: Float, val dirX: Float, val dirZ: Float)
