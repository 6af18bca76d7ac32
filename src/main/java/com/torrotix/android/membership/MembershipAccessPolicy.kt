/*
 * Decides whether a protected feature may be used by asking only whether the entitlement grants
 * pro access at the given time.
 */
package com.torrotix.android.membership

import java.time.Instant

object MembershipAccessPolicy {
    @Suppress("UNUSED_PARAMETER")
    fun grantsAccess(
        feature: MembershipProtectedFeature,
        entitlement: MembershipEntitlement,
        now: Instant = Instant.now(),
    ): Boolean = entitlement.grantsProAccess(now)
}
