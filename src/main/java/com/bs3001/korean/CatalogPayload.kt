/*
 * Bundles learning sets with per-set word and question lists and a source label.
 */
package com.bs3001.korean

data class CatalogPayload(
    val sets: List<LearningSet>,
    val wordsBySet: Map<String, List<Word>>,
    val questionsBySet: Map<String, List<Question>>,
    val sourceLabel: String,
)
