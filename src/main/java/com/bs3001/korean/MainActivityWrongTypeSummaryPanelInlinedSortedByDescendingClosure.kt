package com.bs3001.korean

// Orders (label, count) pairs by count, highest first.
class MainActivityWrongTypeSummaryPanelInlinedSortedByDescendingClosure<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((b as Pair<*, *>).second as Int?, (a as Pair<*, *>).second as Int?)
}
