/*
 * Pairs two counts: records saved and items queued for review.
 */
package com.bs3001.korean

data class StudySyncResult(
    val saved: Int,
    val reviewQueued: Int
)
