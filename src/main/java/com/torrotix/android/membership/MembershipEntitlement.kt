/*
 * Holds a plan with its optional expiry and issue time, and decides pro access for that plan.
 */
package com.torrotix.android.membership

import java.time.Instant

data class MembershipEntitlement(
    val plan: MembershipPlan,
    val validUntil: Instant? = null,
    val serverTime: Instant? = null,
) {
    /**
     * A TRIAL or THIRTY_DAY plan needs validUntil strictly after now, and a null validUntil denies
     * access. LIFETIME ignores both dates.
     */
    fun grantsProAccess(now: Instant = Instant.now()): Boolean = when (plan) {
        MembershipPlan.FREE -> false
        MembershipPlan.LIFETIME -> true
        MembershipPlan.TRIAL, MembershipPlan.THIRTY_DAY -> validUntil?.isAfter(now) == true
    }

    companion object {
        val Free = MembershipEntitlement(MembershipPlan.FREE)
    }
}
