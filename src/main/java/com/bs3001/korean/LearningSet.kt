/*
 * Holds one course entry; its id selects the word list in wordsFor.
 */
package com.bs3001.korean

data class LearningSet(
    val id: String,
    val title: String,
    val description: String,
    val level: String,
)
