package com.torrotix.android

// Maps a lazy list index to the key of the item at that index
private class FolderDestinationItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException when index falls outside items; key receives the element.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
