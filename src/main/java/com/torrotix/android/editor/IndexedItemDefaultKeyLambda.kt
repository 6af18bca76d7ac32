/*
 * Builds an index-to-key lambda that reads the item but always returns null.
 */
package com.torrotix.android.editor

internal fun <T> indexedItemDefaultKeyLambda(items: List<T>): (Int) -> Any? = { index ->
    items[index]
    null
}
