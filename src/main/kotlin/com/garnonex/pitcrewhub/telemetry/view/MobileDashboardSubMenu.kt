/*
 * Names the two states of the mobile dashboard sub-menu: main and layout modes.
 */
package com.garnonex.pitcrewhub.telemetry.view

enum class MobileDashboardSubMenu {
    MAIN,
    LAYOUT_MODES
}
