package com.bs3001.korean

// Falls back to the earliest next review time when the base comparator ties.
class MainActivityReviewItemsForIntensityInlinedThenByClosure<T>(
    internal val baseComparator: Comparator<T>,
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousCompare = baseComparator.compare(a, b)
        if (previousCompare != 0) {
            return previousCompare
        }
        return compareValues((a as ReviewItem).nextReviewAt, (b as ReviewItem).nextReviewAt)
    }
}
