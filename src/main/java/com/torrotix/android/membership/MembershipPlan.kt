/*
 * Membership tiers. Each one selects a cache age and an access rule.
 */
package com.torrotix.android.membership

enum class MembershipPlan {
    FREE,
    TRIAL,
    THIRTY_DAY,
    LIFETIME,
}
