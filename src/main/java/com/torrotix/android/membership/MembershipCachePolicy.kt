/*
 * Bounds how long a stored entitlement can be trusted. The bound is measured from the time the
 * entitlement was issued. effective checks a clock estimate against the deadline from deadline and
 * against the entitlement's own access rule. It falls back to Free when any needed time is
 * missing.
 */
package com.torrotix.android.membership

import java.time.Duration
import java.time.Instant

object MembershipCachePolicy {
    /**
     * The maximum age depends on the plan, and timed plans also stop at validUntil. For example, a
     * trial issued at T with validUntil T+3d gets min(T+7d, T+3d) = T+3d. A LIFETIME plan gets
     * T+365d whatever its validUntil.
     */
    fun deadline(entitlement: MembershipEntitlement): Instant? {
        val issuedAt = entitlement.serverTime ?: return null
        val maxAge = when (entitlement.plan) {
            MembershipPlan.TRIAL -> Duration.ofDays(7)
            MembershipPlan.THIRTY_DAY -> Duration.ofDays(30)
            MembershipPlan.LIFETIME -> Duration.ofDays(365)
            MembershipPlan.FREE -> return null
        }
        val maxAgeDeadline = issuedAt.plus(maxAge)
        if (entitlement.plan == MembershipPlan.LIFETIME) return maxAgeDeadline
        val validUntil = entitlement.validUntil ?: return null
        return minOf(maxAgeDeadline, validUntil)
    }

    fun effective(
        entitlement: MembershipEntitlement,
        estimatedNow: Instant?,
    ): MembershipEntitlement {
        val issuedAt = entitlement.serverTime ?: return MembershipEntitlement.Free
        val now = estimatedNow ?: return MembershipEntitlement.Free
        // An estimate earlier than the issue time makes the clock inconsistent, so access is
        // denied.
        if (now.isBefore(issuedAt)) return MembershipEntitlement.Free

        val deadline = deadline(entitlement) ?: return MembershipEntitlement.Free
        return if (now.isBefore(deadline) && entitlement.grantsProAccess(now)) {
            entitlement.copy(serverTime = now)
        } else {
            MembershipEntitlement.Free
        }
    }
}
