/*
 * Per-language reference values: a group label, an average known-word count and a sensitivity
 * factor.
 */
package com.bs3001.korean

data class LanguageRankBaseline(
    val countryGroupLabel: String,
    val averageKnownWords: Int,
    val rankSensitivity: Double,
)
