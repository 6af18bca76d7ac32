/*
 * Adapts a MembershipRepository to a Boolean function; every invoke calls hasProAccess again and
 * stores nothing.
 */
package com.torrotix.android

import com.torrotix.android.membership.MembershipRepository

internal class HasProAccessRef(private val receiver: MembershipRepository) :
    Function0<Boolean> {
    override fun invoke() = receiver.hasProAccess()
}
