/*
 * Estimates how many Korean words a learner knows and turns that count into a top-percent rank
 * against a language-group baseline. estimate maps the level string to a number and looks up a
 * word target and a diagnostic prior. It then blends quiz accuracy from the study records with
 * that prior and subtracts a penalty for review mistakes. The bounded count goes to the baseline's
 * log-ratio ranking. Level 1 and the "en" baseline are fallbacks that must be present, because
 * getValue throws otherwise.
 */
package com.bs3001.korean

import kotlin.math.ln
import kotlin.math.roundToInt

data class LearnerStatsConfig(
    val levelWordTargets: Map<Int, Int>,
    val diagnosticKnownWordPriors: Map<Int, Int>,
    val languageBaselines: Map<String, LanguageRankBaseline>,
    val sampleWordsForFullConfidence: Int = 60,
) {
    fun estimate(
        language: String,
        level: String,
        studyRecords: List<StudyRecord>,
        reviewItems: List<ReviewItem>,
        masteredWordCount: Int,
    ): LearnerRankEstimate {
        val levelNumber = level.topikLevelNumber()
        // The level-1 target is used only when the map has no entry for the level number.
        // Unrecognised level strings become 0, and default has an entry for 0.
        val levelTarget = levelWordTargets[levelNumber] ?: levelWordTargets.getValue(1)
        val diagnosticKnownWords = diagnosticKnownWordPriors[levelNumber]
            ?: languageBaseline(language).averageKnownWords
        val attemptedWords = studyRecords.sumOf { it.total.coerceAtLeast(0) }
        val masteredQuizWords = studyRecords.sumOf { (it.total - it.wrongCount).coerceAtLeast(0) }
        val baseline = languageBaseline(language)
        val knownWords = if (attemptedWords <= 0) {
            diagnosticKnownWords
        } else {
            // Blend observed quiz accuracy with the diagnostic prior, weighted by how many words were attempted.
            val directMastery = masteredQuizWords.toDouble() / attemptedWords.toDouble()
            // Confidence reaches 1.0 at sampleWordsForFullConfidence attempts. For example, 30 of
            // 60 words gives 0.5, so quiz accuracy and the prior weigh equally.
            val confidence = (attemptedWords.toDouble() / sampleWordsForFullConfidence.toDouble()).coerceIn(0.0, 1.0)
            val diagnosticMastery = diagnosticKnownWords.toDouble() / levelTarget.toDouble()
            // Adding 12 to the attempt count keeps a few review errors from dominating early
            // estimates. The 0.35 cap, after the 0.25 weight below, limits the penalty to 0.0875.
            val reviewPressure = (reviewItems.sumOf { it.wrongCount }.toDouble() / (attemptedWords + 12.0)).coerceIn(0.0, 0.35)
            // Example: accuracy 0.8, confidence 0.5, prior 420/800 = 0.525 and pressure 0.1 give
            // 0.4 + 0.2625 - 0.025 = 0.6375, or 510 words at target 800.
            val estimatedMastery = (directMastery * confidence + diagnosticMastery * (1.0 - confidence) - reviewPressure * 0.25).coerceIn(0.02, 1.0)
            (levelTarget * estimatedMastery).roundToInt().coerceAtLeast(masteredWordCount)
        }.coerceIn(20, levelTarget)

        return LearnerRankEstimate(
            knownWords = knownWords,
            topPercent = baseline.topPercentFromKnownWords(knownWords),
            fullyCorrectWords = masteredQuizWords,
            masteredWordCount = masteredWordCount,
            languageAverageKnownWords = baseline.averageKnownWords,
            languageGroupLabel = baseline.countryGroupLabel,
            basisText = if (attemptedWords <= 0) "Diagnostic baseline until your first quiz is saved." else {
                "$masteredQuizWords fully correct quiz words; ${baseline.countryGroupLabel} average ${baseline.averageKnownWords}."
            },
        )
    }

    private fun languageBaseline(language: String): LanguageRankBaseline =
        languageBaselines[language.lowercase()] ?: languageBaselines.getValue("en")

    private fun LanguageRankBaseline.topPercentFromKnownWords(knownWords: Int): Int {
        // Averages below 100 are treated as 100.
        val ratio = knownWords.toDouble() / averageKnownWords.coerceAtLeast(100)
        // Flooring the ratio at 0.05 keeps ln finite when knownWords is 0.
        val logRatio = ln(ratio.coerceAtLeast(0.05))
        // At the average, ln is 0, giving 50. For "en", 840 known words gives ln 2 × 34 ≈ 23.6, so
        // 50 - 23.6 rounds to 26.
        return (50.0 - logRatio * rankSensitivity).roundToInt().coerceIn(2, 95)
    }

    private fun String.topikLevelNumber(): Int =
        when (lowercase()) {
            "beginner", "topik-1" -> 1
            "topik-2" -> 2
            "intermediate", "topik-3" -> 3
            "topik-4" -> 4
            "advanced", "topik-5" -> 5
            "topik-6" -> 6
            else -> 0
        }

    companion object {
        val default = LearnerStatsConfig(
            levelWordTargets = mapOf(
                0 to 250,
                1 to 800,
                2 to 1500,
                3 to 3000,
                4 to 4500,
                5 to 6500,
                6 to 8000,
            ),
            diagnosticKnownWordPriors = mapOf(
                0 to 80,
                1 to 420,
                2 to 950,
                3 to 1900,
                4 to 3200,
                5 to 4800,
                6 to 6500,
            ),
            languageBaselines = mapOf(
                "en" to LanguageRankBaseline("English-speaking countries", averageKnownWords = 420, rankSensitivity = 34.0),
                "vi" to LanguageRankBaseline("Vietnam", averageKnownWords = 520, rankSensitivity = 32.0),
                "id" to LanguageRankBaseline("Indonesia", averageKnownWords = 480, rankSensitivity = 32.0),
                "th" to LanguageRankBaseline("Thailand", averageKnownWords = 460, rankSensitivity = 32.0),
                "ja" to LanguageRankBaseline("Japan", averageKnownWords = 620, rankSensitivity = 30.0),
            ),
        )
    }
}
