/*
 * Returns the key the stored function gives for the list item at the passed index.
 */
package com.torrotix.android

import kotlin.jvm.internal.Lambda

class LibraryItemKeyAlt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? = key(items[p1])
}
