/*
 * A one-argument function that ignores its input and always returns null.
 */
package com.torrotix.android

import kotlin.jvm.internal.Lambda

object LibraryItemDefaultContentType : Lambda<Any?>(1), Function1<Any?, Any?> { override fun invoke(p1: Any?): Any? = null
}
