package com.torrotix.android

/**
 * Maps a lazy-list index to the contentType of the item at that index.
 */
class UserGuideSectionContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
