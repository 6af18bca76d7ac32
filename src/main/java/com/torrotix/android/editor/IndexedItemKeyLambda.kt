/*
 * Adapts an index-and-item key function to take only an index, looking the item up on each call.
 */
package com.torrotix.android.editor

internal fun <T> indexedItemKeyLambda(
    items: List<T>,
    key: (index: Int, item: T) -> Any,
): (Int) -> Any = { index -> key(index, items[index]) }
