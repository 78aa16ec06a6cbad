package com.garnonex.pitcrewhub

/**
 * The window's close path, set by main; exitApp runs it and falls back to System.exit when none is set.
 */
object DesktopAppExitHandler {
    @Volatile
    var exitHandler: (() -> Unit)? = null
}
