/*
 * Maps an index to its choice's key through items.
 */
package com.torrotix.android.references

/** 按索引取出目录项并返回它的 key。 */
class ReferenceFontItemKeyAt(
    private val key: (ReferenceFontChoice) -> Any,
    private val items: List<ReferenceFontChoice>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
