package com.torrotix.android

/**
 * Turns a per-item content type function into an index lookup. index must lie within items.
 */
internal class LibraryItemContentType(
    private val contentType: Function1<LibraryProgram?, Any?>,
    private val items: List<LibraryProgram?>
) : Function1<Int, Any?> {
    override fun invoke(
        index: Int
    ): Any? {
        return contentType(items[index])
    }
}
