/*
 * Default contentType that ignores its argument, giving every item null.
 */
package com.torrotix.android.references

/** 目录项默认的 contentType：始终为 null。 */
object ReferenceFontItemKeyDefault : (Any?) -> Any? {
    override fun invoke(ignored: Any?): Any? = null
}
