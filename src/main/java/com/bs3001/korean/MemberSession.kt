/*
 * Holds a member's profile, API token, mode and last sign-in time as a Long.
 */
package com.bs3001.korean

data class MemberSession(
    val email: String,
    val displayName: String,
    val nativeLanguage: String,
    val level: String,
    val apiToken: String,
    val mode: String,
    val lastLoginAt: Long,
)
