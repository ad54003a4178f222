/*
 * Result of one sign-in: ID token, its request nonce, email and display name.
 */
package com.bs3001.korean

data class GoogleSignInToken(
    val idToken: String,
    val nonce: String,
    val email: String,
    val displayName: String,
)
