/*
 * Holds a user's id and an optional recovery code.
 */
package com.torrotix.android.membership

data class MembershipAccount(
    val userId: String,
    val recoveryCode: String? = null,
)
