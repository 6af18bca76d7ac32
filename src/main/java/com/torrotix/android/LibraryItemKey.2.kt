package com.torrotix.android

/**
 * Turns a per-item key function into an index lookup. index must lie within items.
 */
internal class LibraryItemKey(
    private val key: Function1<LibraryProgram?, Any>,
    private val items: List<LibraryProgram?>
) : Function1<Int, Any> {
    override fun invoke(
        index: Int
    ): Any {
        return key(items[index])
    }
}
