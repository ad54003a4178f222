/*
 * Holds a chosen language and level with a flag saying whether they were saved.
 */
package com.bs3001.korean

data class MemberSettings(
    val language: String,
    val level: String,
    val saved: Boolean,
)
