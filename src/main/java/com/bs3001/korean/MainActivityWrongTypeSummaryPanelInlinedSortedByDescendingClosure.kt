package com.bs3001.korean

// Orders (label, count) pairs by count, highest first.
class MainActivityWrongTypeSummaryPanelInlinedSortedByDescendingClosure : Comparator<Pair<String, Int>> {
    /**
     * b is passed before a, so higher counts come first; equal counts return 0.
     */
    override fun compare(a: Pair<String, Int>, b: Pair<String, Int>): Int =
        compareValues(b.second, a.second)
}
