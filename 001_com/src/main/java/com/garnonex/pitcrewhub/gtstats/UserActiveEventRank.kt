package com.garnonex.pitcrewhub.gtstats

/**
 * A user's best time and rank in an active event.
 */
data class UserActiveEventRank(
  val eventTitle: String,
  val eventType: String,
  val trackName: String,
  val bestTimeStr: String,
  val rankDisplay: String,
  val tierBadge: String,
  val carName: String,
  private val isLiveSportMode: Boolean
)
