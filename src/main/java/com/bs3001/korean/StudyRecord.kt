/*
 * Holds one member's score on a word set: correct, total, wrongs, timestamp.
 */
package com.bs3001.korean

data class StudyRecord(
    val id: String,
    val memberEmail: String,
    val setId: String,
    val setTitle: String,
    val correct: Int,
    val total: Int,
    val wrongCount: Int,
    val createdAt: Long
)
