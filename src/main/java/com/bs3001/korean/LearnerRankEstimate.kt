/*
 * Value object carrying a learner's word counts, top-percent rank and comparison basis text.
 */
package com.bs3001.korean

data class LearnerRankEstimate(
    val knownWords: Int,
    val topPercent: Int,
    val fullyCorrectWords: Int,
    val masteredWordCount: Int,
    val languageAverageKnownWords: Int,
    val languageGroupLabel: String,
    val basisText: String,
)
