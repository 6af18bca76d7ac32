/*
 * Groups library folders by their name, so an aggregation such as eachCount finds folders sharing
 * a name.
 */
package com.torrotix.android.data

import kotlin.collections.Grouping

private class ConflictingFolderNameGrouping(private val source: Iterable<CncFolder>) : Grouping<CncFolder, String> {
    override fun sourceIterator(): Iterator<CncFolder> = source.iterator()
    override fun keyOf(element: CncFolder): String = element.name
}
