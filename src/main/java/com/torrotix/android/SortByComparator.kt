/*
 * Orders items by the selector's result; compareValues ranks null before any non-null value.
 */
package com.torrotix.android

class SortByComparator<T>(
    private val selector: (T) -> Comparable<*>?,
) : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(selector(a), selector(b))
}
