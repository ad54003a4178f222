package com.bs3001.korean

// Orders review items by wrong count, highest first.
class MainActivityReviewItemsForIntensityInlinedCompareByDescendingClosure<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((b as ReviewItem).wrongCount, (a as ReviewItem).wrongCount)
}
