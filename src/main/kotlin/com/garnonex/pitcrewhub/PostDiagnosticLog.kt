package com.garnonex.pitcrewhub

import co.touchlab.kermit.Logger

/** Writes a line to the app's diagnostic log; level is "ERROR", "SUCCESS" or "INFO". */
fun postDiagnosticLog(message: String, level: String) {
    val logger = Logger.withTag("Diagnostics")
    if (level == "ERROR") logger.e { message } else logger.i { "[$level] $message" }
}
