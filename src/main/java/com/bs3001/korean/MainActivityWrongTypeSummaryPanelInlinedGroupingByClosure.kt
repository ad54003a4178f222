package com.bs3001.korean

// Groups wrong-answer type labels by the label itself.
class MainActivityWrongTypeSummaryPanelInlinedGroupingByClosure(
    internal val source: Iterable<String>,
) : Grouping<String, String> {
    override fun sourceIterator(): Iterator<String> = source.iterator()

    override fun keyOf(element: String): String = element
}
