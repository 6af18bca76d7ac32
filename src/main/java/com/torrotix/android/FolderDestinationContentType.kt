package com.torrotix.android

// Maps a lazy list index to the content type of the item at that index
private class FolderDestinationContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException when index falls outside items; contentType receives the
     * element.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
