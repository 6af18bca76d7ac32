/*
 * Groups program and name pairs by the paired name rather than the program's own name, so
 * eachCount counts pairs sharing a name.
 */
package com.torrotix.android.data

import kotlin.collections.Grouping

private class ConflictingItemGrouping(private val source: Iterable<Pair<CncProgram, String>>)
    : Grouping<Pair<CncProgram, String>, String> {
    override fun sourceIterator(): Iterator<Pair<CncProgram, String>> = source.iterator()
    override fun keyOf(element: Pair<CncProgram, String>): String = element.second
}
