package com.garnonex.pitcrewhub.telemetry.view

/**
 * Share-sheet output format: just the image card (IMAGE_ONLY) or just the text (TEXT_ONLY).
 */
internal enum class RaceShareFormat { IMAGE_ONLY, TEXT_ONLY }
