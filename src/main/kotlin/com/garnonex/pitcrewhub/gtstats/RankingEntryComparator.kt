package com.garnonex.pitcrewhub.gtstats

import com.garnonex.pitcrewhub.auth.SonyAuthService

// Orders entries by display rank, falling back to the score when no rank is set.
class RankingEntryComparator : Comparator<SonyAuthService.RankingEntry> {
                    override fun compare(a: SonyAuthService.RankingEntry, b: SonyAuthService.RankingEntry): Int {
                        // A display_rank of zero or below counts as unset, so the score is
                        // compared instead.
                        val rankA = if (a.display_rank > 0) a.display_rank else a.score
                        val rankB = if (b.display_rank > 0) b.display_rank else b.score
                        // Smaller values sort first, for example rank 2 before rank 5.
                        return compareValues(rankA, rankB)
                    }
                }
