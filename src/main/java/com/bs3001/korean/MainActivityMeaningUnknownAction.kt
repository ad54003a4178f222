/*
 * Holds an index, word, question and text so a later no-argument call forwards them to
 * showMeaningUnknown.
 */
package com.bs3001.korean

class MainActivityMeaningUnknownAction(
    private val activity: MainActivity,
    private val index: Int,
    private val word: Word,
    private val question: Question,
    private val text: String,
) : () -> Unit {
    override fun invoke() {
        activity.showMeaningUnknown(index, word, question, text)
    }
}
