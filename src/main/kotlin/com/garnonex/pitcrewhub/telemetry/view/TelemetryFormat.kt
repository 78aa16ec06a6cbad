package com.garnonex.pitcrewhub.telemetry.view

import com.garnonex.pitcrewhub.formatDouble

/** A lap time as m:ss.SSS, e.g. 92500 ms gives "1:32.500"; no time (0 or less) gives "--:--.---". */
fun formatLapTime(millis: Int): String {
    if (millis <= 0) return "--:--.---"
    val minutes = millis / 60_000
    val seconds = (millis / 1000) % 60
    val ms = millis % 1000
    return "$minutes:${seconds.toString().padStart(2, '0')}.${ms.toString().padStart(3, '0')}"
}

/** [value] with [decimals] digits after the point, always with '.' as the separator. */
fun formatFloat(value: Float, decimals: Int): String = formatDouble(value.toDouble(), decimals)

@JvmName("formatFloatOf")
fun Float.formatFloat(decimals: Int): String = formatFloat(this, decimals)
