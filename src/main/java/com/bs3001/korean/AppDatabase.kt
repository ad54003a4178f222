/*
 * Immutable value holding an id, title and description, compared by all three.
 */
package com.bs3001.korean

data class AppDatabase(
    val id: String,
    val title: String,
    val description: String,
)
