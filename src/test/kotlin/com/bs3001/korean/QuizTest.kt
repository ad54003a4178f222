/*
 * Robolectric UI tests that drive MainActivity through a learning set, a second session of the
 * same set, the Listen button and the review screen. After each run the tests check what
 * LocalLearningStore holds on disk. The first test depends on the order of its steps: the answers
 * given in the first session decide which words the second session must show first.
 */
package com.bs3001.korean

import android.speech.tts.TextToSpeech
import android.widget.Button
import android.widget.TextView
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

class QuizTest : AppTest() {
    /**
     * The repository and the meanings map are built once for each test instance; the meanings map
     * goes from a Korean word to the English button text that answers it.
     */
    private val repository = LearningRepository()
    private val daily = repository.learningSets().first { it.id == "daily-20" }
    private val meanings = repository.wordsFor("daily-20").associate { it.korean to it.meaning }
    /**
     * A getter, so each read creates a new LocalLearningStore on the application and reads what
     * the activity has just saved.
     */
    private val store get() = LocalLearningStore(RuntimeEnvironment.getApplication())

    @Test
    fun aQuizIsMarkedScoredStoredAndPutsWrongWordsFirstNextTime() {
        val activity = launch()
        activity.click("Daily Korean Starter")
        assertTrue(activity.screenText().startsWith("Daily Korean Starter 1/6"))
        activity.click("Hello")
        activity.waitFor("Correct: Hello")
        activity.click("Next")
        activity.views().filterIsInstance<Button>().first { it.text !in listOf("Thank you", "Listen", "I don't know") }.performClick()
        activity.waitFor("Wrong: 감사합니다 = Thank you")
        activity.click("Next")
        activity.click("I don't know")
        activity.waitFor("I don't know: 물 = Water\n물 한 병 주세요.\nPlease give me a bottle of water.")
        activity.click("Next")
        // Answers the three questions left correctly: Hello plus these three gives the 4/6 checked
        // below.
        activity.answerQuiz(meanings)

        val text = activity.screenText()
        assertTrue(text, "Score: 4/6" in text)
        assertTrue(text, "Wrong words:\n감사합니다 — Thank you\n물 — Water" in text)
        assertTrue(text, "Meaning choice: 2 wrong" in text)
        val record = store.loadStudyRecords().single()
        assertEquals(listOf("", "daily-20", 4, 6, 2), listOf(record.memberEmail, record.setId, record.correct, record.total, record.wrongCount))
        assertEquals(setOf("감사합니다", "물"), store.loadReviewItems().map { it.korean }.toSet())
        // The count matches the four correct answers of the one session.
        assertEquals(4, store.masteredWordCount())

        activity.click("Home")
        activity.click("Daily Korean Starter")
        // For each of the first two questions, the prompt is the first TextView whose text is a
        // word of the set; the test answers it correctly and moves on.
        val firstPrompts = (1..2).map {
            val prompt = activity.views().filterIsInstance<TextView>().first { it.text in meanings.keys }.text.toString()
            activity.click(meanings.getValue(prompt))
            activity.click("Next")
            prompt
        }
        // Compared as a set, so the two missed words may come in either order, but both must come
        // before any other word.
        assertEquals(setOf("감사합니다", "물"), firstPrompts.toSet())
    }

    @Test
    fun aNewSessionTakesWordsNotYetMasteredFirst() {
        val general = repository.wordsFor("general-core")
        val activity = launch()
        activity.click("General Course")
        activity.answerQuiz(general.associate { it.korean to it.meaning })
        activity.click("Home")
        activity.click("General Course")
        // Expects the word at index 10 of general-core to be shown after the first session has
        // been answered in full.
        activity.view(general[10].korean)
    }

    @Test
    fun listenSpeaksTheWordInKoreanAndComesBackWhenSpeechIsDone() {
        // Built through the controller instead of launch so that it can later be destroyed and the
        // speech engine's shutdown checked.
        val app = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = app.get()
        activity.click("Daily Korean Starter")
        val listen = activity.view("Listen")
        assertFalse(listen.isEnabled)
        assertTrue("Korean voice is not available on this device." in activity.screenText())

        // Korean must be registered as available before onInit reports success; otherwise Listen
        // stays disabled.
        ShadowTextToSpeech.addLanguageAvailability(Locale.KOREAN)
        val voice = ShadowTextToSpeech.getLastTextToSpeechInstance()
        shadowOf(voice).onInitListener.onInit(TextToSpeech.SUCCESS)
        assertTrue(listen.isEnabled)
        listen.performClick()
        assertFalse(listen.isEnabled)
        assertEquals("안녕하세요", shadowOf(voice).lastSpokenText)
        // Runs the queued main-looper work, which lets the finished utterance enable Listen again.
        idle()
        assertTrue(listen.isEnabled)
        app.destroy()
        assertTrue(shadowOf(voice).isShutdown)
    }

    @Test
    fun dueReviewWordsAreListedByWrongCountAndCompleted() {
        val words = repository.wordsFor(daily.id)
        // In the first save, the first two words are wrong; in the second, word 1 is wrong again.
        // Word 1 (감사합니다) has two wrongs and word 0 (안녕하세요) has one, so both are due and word 1 is
        // listed first.
        store.saveQuizResult("", daily, words, 4, 6, words.take(2))
        store.saveQuizResult("", daily, words, 5, 6, words.drop(1).take(1))
        val activity = launch()
        activity.click("Review (2 due)")
        val order = activity.views().filterIsInstance<Button>().map { it.text.toString() }.filter { it.startsWith("Remembered") }
        assertEquals(listOf("Remembered 감사합니다", "Remembered 안녕하세요"), order)

        activity.click("Remembered 안녕하세요")
        activity.click("Forgot 감사합니다")
        assertTrue("No words are due for review." in activity.screenText())
        val items = store.loadReviewItems().associateBy { it.korean }
        // Remembered raises reviewCount from 0 to 1 and keeps wrongCount at 1; Forgot raises
        // 감사합니다's wrongCount from 2 to 3 and leaves reviewCount at 0.
        assertEquals(listOf(1, 1), items.getValue("안녕하세요").let { listOf(it.reviewCount, it.wrongCount) })
        assertEquals(listOf(0, 3), items.getValue("감사합니다").let { listOf(it.reviewCount, it.wrongCount) })
        assertTrue(items.values.all { it.nextReviewAt > System.currentTimeMillis() })
    }
}
