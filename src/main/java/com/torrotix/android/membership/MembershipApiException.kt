/*
 * Exception that carries a code string and uses it as its message.
 */
package com.torrotix.android.membership

class MembershipApiException(
    val code: String,
) : Exception(code)
