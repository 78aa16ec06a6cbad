/*
 * Four tab options; ADD_BY_URL is still declared but marked deprecated.
 */
package com.garnonex.pitcrewhub.auth.view

enum class SonyAuthTargetTab {
    SAVED_DRIVERS,
    @Deprecated("Removed in favor of platform-specific credentials")
    ADD_BY_URL,
    COOKIE,
    JSON_PAYLOAD,
}
