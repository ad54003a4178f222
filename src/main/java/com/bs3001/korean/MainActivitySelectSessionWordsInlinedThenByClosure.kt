package com.bs3001.korean

// Falls back to the earliest next review time when the base comparator ties.
class MainActivitySelectSessionWordsInlinedThenByClosure(
    internal val baseComparator: Comparator<ReviewItem>,
) : Comparator<ReviewItem> {
    override fun compare(a: ReviewItem, b: ReviewItem): Int {
        val previousCompare = baseComparator.compare(a, b)
        if (previousCompare != 0) {
            return previousCompare
        }
        // Reached only on a tie, so items with equal wrong counts at times 100 and 50 order as 50
        // first.
        return compareValues(a.nextReviewAt, b.nextReviewAt)
    }
}
