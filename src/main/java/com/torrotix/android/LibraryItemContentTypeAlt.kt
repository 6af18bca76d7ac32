/*
 * Returns the content type the stored function gives for the list item at the passed index; an
 * out-of-range index throws.
 */
package com.torrotix.android

import kotlin.jvm.internal.Lambda

class LibraryItemContentTypeAlt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
