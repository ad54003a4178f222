/*
 * Immutable value holding an HTTP method, a path and description text.
 */
package com.bs3001.korean

data class ApiEndpoint(
    val method: String,
    val path: String,
    val description: String,
)
