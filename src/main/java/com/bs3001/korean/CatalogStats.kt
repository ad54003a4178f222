/*
 * Immutable value holding three integer counts, compared by value as a data class.
 */
package com.bs3001.korean

data class CatalogStats(
    val learningSetCount: Int,
    val wordCacheCount: Int,
    val questionCount: Int,
)
