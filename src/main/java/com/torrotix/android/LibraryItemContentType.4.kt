package com.torrotix.android

import com.torrotix.android.data.CncFolder

/**
 * Maps a list index to the content type of the item at that index.
 */
internal class LibraryItemContentType(
    private val contentType: (CncFolder) -> Any,
    private val items: List<CncFolder>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = contentType(items[i])
}
