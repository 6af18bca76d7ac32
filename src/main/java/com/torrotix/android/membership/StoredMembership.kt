/*
 * Holds the credentials and entitlement that SecureMembershipStore persists, plus the clock and
 * boot snapshots from the last check.
 */
package com.torrotix.android.membership

import java.time.Instant

internal data class StoredMembership(
    val userId: String,
    val authToken: String,
    val recoveryCode: String,
    val entitlement: MembershipEntitlement,
    val elapsedRealtimeAtCheck: Long,
    val wallTimeAtCheck: Instant?,
    val bootCountAtCheck: Int,
)
