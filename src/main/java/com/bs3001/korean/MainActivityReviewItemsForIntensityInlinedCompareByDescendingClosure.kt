package com.bs3001.korean

// Orders review items by wrong count, highest first.
class MainActivityReviewItemsForIntensityInlinedCompareByDescendingClosure : Comparator<ReviewItem> {
    /**
     * b is passed before a, so larger wrong counts come first; ties return 0.
     */
    override fun compare(a: ReviewItem, b: ReviewItem): Int =
        compareValues(b.wrongCount, a.wrongCount)
}
