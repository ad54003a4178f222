/*
 * Holds a member's email, display name, native language and level as strings.
 */
package com.bs3001.korean

data class AuthMember(
    val email: String,
    val displayName: String,
    val nativeLanguage: String,
    val level: String,
)
