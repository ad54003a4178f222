/*
 * Orders MobileWord values by ascending topikLevel.
 */
package com.bs3001.korean

import java.util.Comparator

internal class WordDbLearningClientBuildTopikChunkCatalogInlinedCompareByClosure : Comparator<WordDbLearningClient.MobileWord> {
    /**
     * Equal levels return zero, so a stable sort keeps those words in input order.
     */
    override fun compare(a: WordDbLearningClient.MobileWord, b: WordDbLearningClient.MobileWord): Int =
        compareValues(a.topikLevel, b.topikLevel)
}
