/*
 * Pairs a token string with the AuthMember profile it accompanies.
 */
package com.bs3001.korean

data class AuthPayload(
    val token: String,
    val member: AuthMember,
)
