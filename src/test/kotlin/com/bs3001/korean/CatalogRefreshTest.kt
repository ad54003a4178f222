/*
 * Tests catalog refresh without sign-in: the word-database release, the fallback to practice packs
 * when that call fails, and a failed refresh that keeps the seeded catalog. Properties are changed
 * before launch() because the activity reads them when it is built.
 */
package com.bs3001.korean

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class CatalogRefreshTest : AppTest() {
    private val store get() = LocalLearningStore(RuntimeEnvironment.getApplication())

    @Test
    fun refreshTakesTheMobileReleaseInTopikChunksAndSituationPacks() {
        val activity = launch()
        activity.click("Refresh catalog")
        activity.waitFor("Source: mobile word catalog")
        val text = activity.screenText()
        listOf("General Course (topik-1)", "TOPIK 1 Words 01 (topik-1)", "TOPIK 6 Words 01 (topik-6)", "Travel Korean (situation)", "Emergency Korean (situation)")
            .forEach { assertTrue(it, it in text) }
        // Checks that this set does not appear among the refreshed sets.
        assertTrue(text, "Restaurant Korean (topik-1)" !in text)
        // TOPIK chunks order by bs_level, then importance, highest first.
        assertEquals(
            listOf("물", "밥", "버스", "병원", "역", "길", "가게", "수업", "메뉴", "호텔"),
            store.loadWordsFor("topik-1-part-001").map { it.korean },
        )
    }

    @Test
    fun refreshFallsBackToPracticePacksWhenTheReleaseFails() {
        // Points the release client at an address the test expects to fail, which makes the
        // practice packs answer.
        System.setProperty("bskorean.wordDbApiBaseUrl", "http://127.0.0.1:9/none")
        System.setProperty("bskorean.publicPracticeApiBaseUrl", server.baseUrl)
        val activity = launch()
        activity.click("Refresh catalog")
        activity.waitFor("Source: live word catalog")
        val text = activity.screenText()
        listOf("General Course (topik-1)", "Daily Practice (topik-1)", "Emergency Practice (topik-1)").forEach { assertTrue(it, it in text) }
        assertEquals(4, store.loadWordsFor("practice-safety").size)
    }

    @Test
    fun aFailedRefreshKeepsTheStoredCatalogAndShowsTheError() {
        System.setProperty("bskorean.wordDbApiBaseUrl", "http://127.0.0.1:9/none")
        val activity = launch()
        activity.click("Refresh catalog")
        activity.waitFor("Catalog refresh failed:")
        // These counts are the built-in seed, unchanged by the failed refresh.
        assertTrue("8 sets · 60 words · 30 questions" in activity.screenText())
        assertEquals(8, store.loadLearningSets().size)
    }
}
