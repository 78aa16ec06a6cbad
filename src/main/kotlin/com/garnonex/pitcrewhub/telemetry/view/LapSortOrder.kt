/*
 * Lap list ordering choices, each carrying its display label.
 */
package com.garnonex.pitcrewhub.telemetry.view

enum class LapSortOrder(val label: String) { DATE("Date"), FASTEST("Fastest") }
