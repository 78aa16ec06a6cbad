package com.garnonex.pitcrewhub

import java.time.ZoneId

/**
 * The zone is captured when this object is first accessed, not at process start.
 */
object DesktopTimeSettings {
    /**
     * The system default timezone, captured when this object is first initialized.
     */
    var originalZoneId: ZoneId = ZoneId.systemDefault()
}
