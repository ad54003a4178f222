/*
 * Base for the app tests. Before each test it starts StubServer and sets the system properties
 * that MainActivity reads when it is built, then stops the server afterwards. Helpers walk the
 * view tree, click by text prefix, drain the main looper and poll the screen. Polling is needed
 * because background work finishes on IO threads outside the looper.
 */
package com.bs3001.korean

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.StubServer

// Runs MainActivity in Robolectric against the server replacement, started in-process for each test.
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var server: StubServer

    @Before
    fun startServer() {
        server = StubServer().start()
        System.setProperty("bskorean.apiBaseUrl", server.apiBaseUrl)
        System.setProperty("bskorean.wordDbApiBaseUrl", server.baseUrl)
        // Subclasses may override these properties after this setup, as long as they do it before
        // launch().
        System.setProperty("bskorean.publicPracticeApiBaseUrl", "")
    }

    @After
    fun stopServer() {
        server.stop()
    }

    /**
     * setup() drives the activity through create, start and resume, so onCreate runs in full.
     */
    fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Visits views in depth-first pre-order, so the first match is the one highest on screen.
     */
    fun Activity.views(): List<View> {
        val all = mutableListOf<View>()
        fun walk(view: View) {
            all += view
            if (view is ViewGroup) (0 until view.childCount).forEach { walk(view.getChildAt(it)) }
        }
        walk(window.decorView)
        return all
    }

    /**
     * Buttons and EditTexts are TextViews, so their labels count as screen text.
     */
    fun Activity.screenText(): String = views().filterIsInstance<TextView>().joinToString("\n") { it.text }

    fun Activity.view(prefix: String): TextView =
        views().filterIsInstance<TextView>().firstOrNull { it.text.startsWith(prefix) }
            ?: throw AssertionError("No '$prefix' on screen:\n${screenText()}")

    /**
     * A disabled target fails the test instead of being clicked silently. The looper is drained so
     * follow-up main-thread work runs.
     */
    fun Activity.click(prefix: String) {
        val target = view(prefix)
        if (!target.isEnabled) fail("'$prefix' is disabled")
        target.performClick()
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Gives up after 500 rounds, roughly 10 s of sleeping.
     */
    fun Activity.waitFor(text: String) {
        repeat(500) {
            idle()
            if (text in screenText()) return
            Thread.sleep(20)
        }
        fail("'$text' never came on screen:\n${screenText()}")
    }

    // Answers each question of the open quiz: "right", "wrong" or "unknown", then the rest right.
    fun Activity.answerQuiz(meanings: Map<String, String>, vararg plan: String) {
        var index = 0
        while (true) {
            // The prompt is the text that is a key in meanings; this throws when none is on
            // screen.
            val answer = views().filterIsInstance<TextView>().firstNotNullOf { meanings[it.text.toString()] }
            when (plan.getOrElse(index) { "right" }) {
                "right" -> click(answer)
                "wrong" -> views().filterIsInstance<Button>().first { it.isEnabled && "${it.text}" !in listOf(answer, "Listen", "I don't know") }
                    .performClick()
                else -> click("I don't know")
            }
            index += 1
            // Answering adds Finish on the last question and Next otherwise.
            if (views().any { it is TextView && it.text == "Finish" }) return click("Finish")
            click("Next")
        }
    }
}
