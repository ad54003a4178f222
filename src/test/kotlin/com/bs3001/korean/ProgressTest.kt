/*
 * Tests the progress estimate before and after a saved quiz, the About screen's listings, and the
 * daily reminder. The reminder alarm is always scheduled, but it posts a notification only when
 * permission is granted.
 */
package com.bs3001.korean

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class ProgressTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun progressEstimatesFromTheDiagnosticBaselineThenFromQuizzes() {
        val activity = launch()
        activity.click("Progress")
        val before = activity.screenText()
        listOf("Known words: 420", "Top 50% of learners", "English-speaking countries average: 420 words", "Diagnostic baseline until your first quiz is saved.")
            .forEach { assertTrue(before, it in before) }

        val repository = LearningRepository()
        val words = repository.wordsFor("daily-20")
        // Saves straight to the store, 5 of 6 correct with the first word wrong, rather than going
        // through the quiz screens.
        val record = LocalLearningStore(app).saveQuizResult("", repository.learningSets()[1], words, 5, 6, words.take(1))
        // Going home and back makes showProgress re-read the store.
        activity.click("Home")
        activity.click("Progress")
        val after = activity.screenText()
        listOf("Fully correct words: 5", "Mastered words: 5", "5 fully correct quiz words; English-speaking countries average 420.", "Study history")
            .forEach { assertTrue(after, it in after) }
        assertTrue(after, "Daily Korean Starter: 5/6 · ${LocalLearningStore(app).formatDate(record.createdAt)}" in after)
    }

    @Test
    fun aboutListsTheDataAndTheEndpoints() {
        val activity = launch()
        activity.click("About")
        val text = activity.screenText()
        listOf(
            "Fresh word list with device copy",
            "Review queue (review_queue_db): Wrong words, weak words, next review time, and repeat count",
            "DELETE /me — Delete member account, study records, and review queue data",
            "Privacy policy: https://korean-app.example/index.php?korean_app_page=privacy",
            "Account deletion: https://korean-app.example/index.php?korean_app_page=account-deletion",
        ).forEach { assertTrue(it, it in text) }
    }

    @Test
    fun theDailyReminderPostsOnlyWithThePermission() {
        launch()
        // onCreate must leave exactly one daily alarm.
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.single()
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

        // Fires the alarm's intent without the permission, so nothing is posted.
        alarm.operation!!.send()
        idle()
        assertEquals(0, notifications.allNotifications.size)

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        alarm.operation!!.send()
        idle()
        val notification = notifications.allNotifications.single()
        assertEquals("오늘 10개만 학습해볼까요?", notification.extras.getString("android.text"))
        // Tapping the notification must open MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component?.className)
    }
}
