/*
 * Holds one question: its ids, type, prompt text and expected answer.
 */
package com.bs3001.korean

data class Question(
    val id: String,
    val wordId: String,
    val type: String,
    val prompt: String,
    val answer: String,
)
