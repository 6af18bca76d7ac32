package com.torrotix.android

import com.torrotix.android.data.CncFolder

/**
 * Turns a per-folder key function into an index lookup. index must lie within items.
 */
internal class LibraryItemKeyAlt(
    private val key: Function1<CncFolder?, Any>,
    private val items: List<CncFolder?>
) : Function1<Int, Any> {
    override fun invoke(
        index: Int
    ): Any {
        return key(items[index])
    }
}
