/*
 * Orders time trial leaderboard entries by ascending rank, compared with compareValues.
 */
package com.garnonex.pitcrewhub.gtstats

import java.util.Comparator

class LoadRanksByRank6 : Comparator<TimeTrialLeaderboardEntry> { override fun compare(a: TimeTrialLeaderboardEntry, b: TimeTrialLeaderboardEntry) = compareValues(a.rank, b.rank) }
