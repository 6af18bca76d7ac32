/*
 * A () -> Boolean that queries MembershipRepository.hasProAccess on every call, so each result
 * reflects the repository at that moment rather than a cached value.
 */
package com.torrotix.android

import com.torrotix.android.membership.MembershipRepository

internal class ProAccessCheck(
    private val membershipRepository: MembershipRepository,
) : () -> Boolean {
    override fun invoke(): Boolean = membershipRepository.hasProAccess()
}
