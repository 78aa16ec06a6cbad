package com.garnonex.pitcrewhub

/**
 * How the dashboard arranges its cards. Stored by name under dashboard_layout_mode; ROWS is the
 * default and the first entry.
 */
enum class DashboardLayoutMode {
    ROWS,
    TWO_COLUMNS,
    THREE_COLUMNS
}
