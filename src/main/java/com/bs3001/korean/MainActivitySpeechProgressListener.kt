/*
 * Relays text-to-speech progress to the activity, where finishing and both error callbacks all end
 * in handleSpeechDone, while start is ignored.
 */
package com.bs3001.korean

import android.speech.tts.UtteranceProgressListener

class MainActivitySpeechProgressListener internal constructor(
    private val activity: MainActivity,
) : UtteranceProgressListener() {

    override fun onStart(utteranceId: String?) {
    }

    override fun onDone(utteranceId: String?) {
        // Posting through runOnUiThread lets handleSpeechDone run on the UI thread whatever thread
        // the engine reports from.
        activity.runOnUiThread { activity.handleSpeechDone(utteranceId ?: "") }
    }

    @Deprecated("Deprecated in Java")
    override fun onError(utteranceId: String?) {
        activity.runOnUiThread { activity.handleSpeechDone(utteranceId ?: "") }
    }

    override fun onError(utteranceId: String?, errorCode: Int) {
        activity.runOnUiThread { activity.handleSpeechDone(utteranceId ?: "") }
    }
}
