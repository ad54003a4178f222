/*
 * One vocabulary entry: Korean form, meaning, and Korean and English examples.
 */
package com.bs3001.korean

data class Word(
    val id: String,
    val korean: String,
    val meaning: String,
    val exampleKo: String,
    val exampleEn: String,
)
