/*
 * Tests of the start screen: the catalog summary seeded on first launch, how window insets become
 * root padding, and settings that survive into a new launch of the activity.
 */
package com.bs3001.korean

import android.graphics.Insets
import android.view.WindowInsets
import android.widget.Spinner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : AppTest() {
    @Test
    fun firstStartSeedsTheSampleCatalogAndAppliesInsets() {
        val activity = launch()
        val text = activity.screenText()
        assertTrue(text, "Device-only mode" in text)
        assertTrue(text, "8 sets · 60 words · 30 questions" in text)
        assertTrue(text, "Source: built-in sample" in text)
        LearningRepository().learningSets().forEach { assertTrue(it.title, "${it.title} (${it.level})\n${it.description}" in text) }

        val root = activity.findViewById<android.view.View>(android.R.id.content)!!.let { (it as android.view.ViewGroup).getChildAt(0) }
        val insets = WindowInsets.Builder().setSystemWindowInsets(Insets.of(5, 40, 7, 20)).build()
        root.dispatchApplyWindowInsets(insets)
        // Each side gets its inset plus 32: 5→37, 40→72, 7→39, 20→52.
        assertEquals(listOf(37, 72, 39, 52), listOf(root.paddingLeft, root.paddingTop, root.paddingRight, root.paddingBottom))
        assertEquals("BS Korean", root.contentDescription)
    }

    @Test
    fun settingsAreSavedAndRestoredOnTheNextStart() {
        val first = launch()
        // The first two spinners are taken as language and level, in screen order.
        val (language, level) = first.views().filterIsInstance<Spinner>()
        language.setSelection(1)
        level.setSelection(3)
        first.click("Save settings")
        first.waitFor("Settings saved: vi, topik-3")

        // A fresh launch has to read back the values saved by the first activity.
        val restored = launch().views().filterIsInstance<Spinner>().map { it.selectedItem }
        assertEquals(listOf("vi", "topik-3"), restored)
    }
}
