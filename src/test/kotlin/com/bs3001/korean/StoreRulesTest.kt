/*
 * Tests the rules of LocalLearningStore and LearnerStatsConfig directly, without UI: how reviews
 * space out, how synced review items merge with the local ones, and how the learner estimate
 * responds to language, level and mastered words.
 */
package com.bs3001.korean

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StoreRulesTest {
    private val store = LocalLearningStore(RuntimeEnvironment.getApplication())
    private val repository = LearningRepository()
    /**
     * The second learning set in repository order.
     */
    private val set = repository.learningSets()[1]
    private val words = repository.wordsFor(set.id)
    /**
     * One day in milliseconds: 86,400,000.
     */
    private val day = 24L * 60L * 60L * 1000L

    private fun item(wordId: String) = store.loadReviewItems().first { it.wordId == wordId }

    @Test
    fun rememberedReviewsSpaceOutAndAForgottenOneComesBackTomorrow() {
        store.saveQuizResult("", set, words, 5, 6, words.take(1))
        val wordId = words[0].id
        val now = 1_000_000L
        // Three remembered reviews completed at the same now push the next review to now+1, now+3
        // and then now+7 days.
        listOf(1L, 3L, 7L).forEach { days ->
            store.completeReviewItem(wordId, remembered = true, now = now)
            assertEquals(now + days * day, item(wordId).nextReviewAt)
        }
        // Forgetting after three reviews keeps reviewCount 3, raises wrongCount from 1 to 2,
        // stamps lastWrongAt with now and makes the word due one day later.
        store.completeReviewItem(wordId, remembered = false, now = now)
        val forgotten = item(wordId)
        assertEquals(listOf(3, 2), listOf(forgotten.reviewCount, forgotten.wrongCount))
        assertEquals(listOf(now, now + day), listOf(forgotten.lastWrongAt, forgotten.nextReviewAt))
    }

    @Test
    fun syncedReviewItemsMergeWithTheLocalQueue() {
        store.saveQuizResult("", set, words, 5, 6, words.take(1))
        val local = item(words[0].id)
        val synced = listOf(
            local.copy(korean = "", wrongCount = 1, reviewCount = 4, lastWrongAt = 5L, nextReviewAt = local.nextReviewAt - day),
            ReviewItem("w900", "새", "New", "account-topik-1", "Account review", 2, 0, 0L, 0L),
        )
        // Both entries count: the merged one and the one that is new locally.
        assertEquals(2, store.mergeSyncedReviewItems(synced, now = 77L))
        assertEquals(local.copy(reviewCount = 4, nextReviewAt = local.nextReviewAt - day), item(words[0].id))
        // The new item's lastWrongAt and nextReviewAt, sent as 0, come back as the now of 77
        // passed to the merge.
        assertEquals(ReviewItem("w900", "새", "New", "account-topik-1", "Account review", 2, 0, 77L, 77L), item("w900"))
    }

    @Test
    fun theEstimateFollowsLanguageLevelAndMasteredWords() {
        val stats = LearnerStatsConfig.default
        val unknownLanguage = stats.estimate("xx", "advanced", emptyList(), emptyList(), 0)
        // The unknown language xx falls into the English-speaking group, and advanced gives an
        // estimate of 4800 known words.
        assertEquals(listOf(4800, "English-speaking countries"), listOf(unknownLanguage.knownWords, unknownLanguage.languageGroupLabel))
        assertEquals(2, unknownLanguage.topPercent)

        val record = StudyRecord("sr-1", "", set.id, set.title, 0, 6, 6, 1L)
        // With this record, the known count equals the 500 mastered words passed in, and no word
        // counts as fully correct.
        val allWrong = stats.estimate("ja", "topik-1", listOf(record), emptyList(), masteredWordCount = 500)
        assertEquals(listOf(500, 0, "Japan"), listOf(allWrong.knownWords, allWrong.fullyCorrectWords, allWrong.languageGroupLabel))
        // The level topik-9 still yields an estimate, bounded between 20 and 250 words.
        assertTrue(stats.estimate("vi", "topik-9", listOf(record), emptyList(), 0).knownWords in 20..250)
    }
}
