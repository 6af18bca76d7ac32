package com.torrotix.android

import com.torrotix.android.data.CncFolder

/**
 * Maps a list index to the key of the item at that index.
 */
internal class LibraryItemKey(
    private val key: (CncFolder) -> Any,
    private val items: List<CncFolder>,
) : (Int) -> Any {
    /**
     * Keys must be unique across items, because Compose rejects a duplicate key.
     */
    override fun invoke(i: Int): Any = key(items[i])
}
