/*
 * A function object that ignores its argument and always returns null.
 */
package com.torrotix.android

internal object DefaultContentType : Function1<Any?, Nothing?> {
    override fun invoke(
        it: Any?
    ): Nothing? = null
}
