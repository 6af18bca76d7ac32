/*
 * Pairs the account view with the parsed entitlement after a successful call.
 */
package com.torrotix.android.membership

data class MembershipResult(
    val account: MembershipAccount,
    val entitlement: MembershipEntitlement
)
