/*
 * Adapts a per-choice contentType function to an index lookup into items.
 */
package com.torrotix.android.references

/** 按索引取出目录项并返回它的 contentType。 */
class ReferenceFontItemContentTypeAt(
    private val contentType: (ReferenceFontChoice) -> Any?,
    private val items: List<ReferenceFontChoice>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
