/*
 * Orders ranking entries ascending by display_rank when positive, else by score; display_rank 0
 * with score 500 sorts as 500.
 */
package com.garnonex.pitcrewhub.gtstats

import com.garnonex.pitcrewhub.auth.SonyAuthService
import java.util.Comparator

class LoadRanksByScore2 : Comparator<SonyAuthService.RankingEntry> { override fun compare(a: SonyAuthService.RankingEntry, b: SonyAuthService.RankingEntry) = compareValues(if (a.display_rank > 0) a.display_rank else a.score, if (b.display_rank > 0) b.display_rank else b.score) }
