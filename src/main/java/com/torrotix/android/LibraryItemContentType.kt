/*
 * Applies the stored function to the list item at the passed index and returns its content type;
 * an index outside the list throws.
 */
package com.torrotix.android

import kotlin.jvm.internal.Lambda

class LibraryItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
