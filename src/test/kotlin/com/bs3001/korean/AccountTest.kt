/*
 * Tests sign-up, log-in, Google sign-in, sign-out and account deletion through the real screens
 * against the stub server. They also check that an online quiz result comes back as a review item
 * on a fresh install. The flows rely on AppTest's click and waitFor helpers and read the store
 * directly to check what persisted.
 */
package com.bs3001.korean

import android.app.Activity
import android.app.AlertDialog
import android.widget.EditText
import java.io.File
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAlertDialog

class AccountTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A new store on each read makes assertions see persisted data rather than a cached object.
     */
    private val store get() = LocalLearningStore(app)

    /**
     * Must start from home. The first two EditTexts are taken as email then password, the order in
     * which showAccount adds them.
     */
    private fun Activity.signIn(button: String, email: String, password: String) {
        click("Account")
        views().filterIsInstance<EditText>().let { (emailField, passwordField) ->
            emailField.setText(email)
            passwordField.setText(password)
        }
        click(button)
    }

    @Test
    fun signUpIsSavedAndRestoredOnTheNextStart() {
        val activity = launch()
        activity.signIn("Sign up", "ana@example.com", "secret-1")
        activity.waitFor("Signed in: ana <ana@example.com> (online)")

        // A second launch must restore the session saved by the first.
        assertTrue("Signed in: ana <ana@example.com> (online)" in launch().screenText())
        val session = store.loadMemberSession()!!
        assertEquals("online", session.mode)
        assertTrue(session.apiToken.isNotBlank())
    }

    @Test
    fun refusalsAreShownAndSignOutReturnsToDeviceOnly() {
        val activity = launch()
        activity.signIn("Sign up", "ana@example.com", "secret-1")
        activity.waitFor("Signed in: ana")
        activity.click("Account")
        activity.click("Sign out")
        activity.waitFor("Device-only mode")
        assertNull(store.loadMemberSession())

        activity.signIn("Log in", "ana@example.com", "wrong")
        // Each refusal reaches the screen through background()'s "<failure>: <message>" format
        // with the stub's HTTP status.
        activity.waitFor("Log-in failed: HTTP 401 from /auth/login")
        activity.signIn("Log in", "ana@example.com", "")
        activity.waitFor("Log-in failed: HTTP 400 from /auth/login")
        activity.signIn("Sign up", "ana@example.com", "secret-2")
        activity.waitFor("Sign-up failed: HTTP 409 from /auth/signup")
        activity.click("Home")
        assertTrue("Device-only mode" in activity.screenText())
    }

    @Test
    fun googleSignInSignsIn() {
        val activity = launch()
        // Empty fields are fine; the Google button ignores them.
        activity.signIn("Sign in with Google", "", "")
        activity.waitFor("Signed in: Learner <learner@example.com> (online)")
        assertEquals("learner@example.com", store.loadMemberSession()?.email)
    }

    @Test
    fun anOnlineQuizComesBackThroughReviewSyncAndDeleteClearsTheAccount() {
        val activity = launch()
        activity.signIn("Sign up", "ana@example.com", "secret-1")
        activity.waitFor("Signed in: ana")
        activity.click("Refresh catalog")
        activity.waitFor("Source: account catalog")
        activity.click("TOPIK 1 Account Words")
        // Reads the stub server's word fixture, relative to the working directory, to map each
        // Korean prompt to its English meaning.
        val words = JSONArray(File("stubs/server/words.json").readText())
        val meanings = (0 until words.length()).map { words.getJSONObject(it) }
            .associate { it.getString("korean") to it.getJSONObject("meaning").getString("en") }
        // The first answer is wrong and the rest are right, hence one word queued for review.
        activity.answerQuiz(meanings, "wrong")
        activity.waitFor("Result synced: 10 saved, 1 queued for review")

        // Deleting the database and the stored token makes the next launch act like a new install.
        app.deleteDatabase("bskorean_learning.db")
        SecureSessionTokenStore(app).clear()
        val newDevice = launch()
        newDevice.signIn("Log in", "ana@example.com", "secret-1")
        newDevice.waitFor("Review sync: 1 words from your account")
        assertEquals(listOf("물" to "Account review"), store.loadReviewItems().map { it.korean to it.setTitle })
        // The synced item must be due within the last minute, so it is reviewable at once.
        assertTrue(store.loadReviewItems().single().nextReviewAt in System.currentTimeMillis() - 60_000..System.currentTimeMillis())

        newDevice.click("Account")
        newDevice.click("Delete account")
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The confirmation dialog's positive button triggers the deletion.
        newDevice.waitFor("Account deleted: 10 study records, 1 review items")
        assertTrue("Device-only mode" in newDevice.screenText())
        assertNull(store.loadMemberSession())
        assertTrue(store.loadReviewItems().isEmpty())
    }
}
