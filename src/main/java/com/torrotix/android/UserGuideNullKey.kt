package com.torrotix.android

/** Content type for guide section items: none for every item. */
object UserGuideNullKey : Function1<Any?, Any?> {
    /**
     * Null for every item gives all items one shared content type.
     */
    override fun invoke(item: Any?): Any? = null
}
