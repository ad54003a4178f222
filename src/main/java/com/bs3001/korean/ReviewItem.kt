/*
 * Holds one word's review entry: text, set, wrong and review counts, timestamps.
 */
package com.bs3001.korean

data class ReviewItem(
    val wordId: String,
    val korean: String,
    val meaning: String,
    val setId: String,
    val setTitle: String,
    val wrongCount: Int,
    val reviewCount: Int,
    val lastWrongAt: Long,
    val nextReviewAt: Long,
)
