package com.bs3001.korean

import java.util.Comparator

/**
 * Tiebreak: bsLevel ascending, used when the previous comparator reports a tie.
 */
internal class WordDbLearningClientBuildTopikChunkCatalogInlinedThenByClosure(
    private val previous: Comparator<WordDbLearningClient.MobileWord>
) : Comparator<WordDbLearningClient.MobileWord> {
    override fun compare(a: WordDbLearningClient.MobileWord, b: WordDbLearningClient.MobileWord): Int {
        val prevCompare = previous.compare(a, b)
        if (prevCompare != 0) return prevCompare
        return compareValues(a.bsLevel, b.bsLevel)
    }
}
