/*
 * Maps a list index to its font asset's content type by calling contentType on items[index].
 */
package com.torrotix.android.references

private class ReferenceFontItemContentType(
    private val contentType: (ReferenceFontAsset) -> Any?,
    private val items: List<ReferenceFontAsset>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
