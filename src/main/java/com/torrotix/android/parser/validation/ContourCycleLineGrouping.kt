/*
 * Groups each integer under itself, so eachCount tallies how often each value occurs.
 */
package com.torrotix.android.parser.validation

private class ContourCycleLineGrouping(private val source: Iterable<Int>) : Grouping<Int, Int> {
    override fun sourceIterator(): Iterator<Int> = source.iterator()

    override fun keyOf(element: Int): Int = element
}
