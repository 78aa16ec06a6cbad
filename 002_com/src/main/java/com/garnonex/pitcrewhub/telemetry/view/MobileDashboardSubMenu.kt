/*
 * Lists the four submenus a mobile dashboard menu can show.
 */
package com.garnonex.pitcrewhub.telemetry.view

enum class MobileDashboardSubMenu {
    MAIN, LAYOUT_MODES, SAVED_LAYOUTS, THEMES
}
