/*
 * Orders elements by a selected key through compareValues, so null keys sort before any non-null
 * key.
 */
package com.torrotix.android

import java.util.Comparator

internal class SelectorComparator<T>(
    private val selector: (T) -> Comparable<*>?
) : Comparator<T> {
    @Suppress("UNCHECKED_CAST")
    override fun compare(a: T, b: T): Int = compareValues(
        selector(a) as Comparable<Any?>?,
        selector(b) as Comparable<Any?>?
    )
}
