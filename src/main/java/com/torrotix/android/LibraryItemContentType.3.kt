package com.torrotix.android

import com.torrotix.android.data.CncProgram

/**
 * Lets the lazy list reuse row compositions among items of equal type.
 */
private class LibraryItemContentType(
    private val contentType: (CncProgram) -> Any?,
    private val items: List<CncProgram>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
