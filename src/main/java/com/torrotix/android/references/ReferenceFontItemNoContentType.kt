package com.torrotix.android.references

// Default content type for font rows: none.
private object ReferenceFontItemNoContentType : (Any?) -> Nothing? {
    /**
     * Returns null for every row, so all font rows share one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
