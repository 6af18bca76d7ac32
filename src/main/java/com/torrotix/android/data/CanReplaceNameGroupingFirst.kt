/*
 * Groups strings by the string itself, so eachCount on it counts repeats of each value.
 */
package com.torrotix.android.data

import kotlin.collections.Grouping

private class CanReplaceNameGroupingFirst(private val source: Iterable<String>) : Grouping<String, String> {
    override fun sourceIterator(): Iterator<String> = source.iterator()
    override fun keyOf(element: String): String = element
}
