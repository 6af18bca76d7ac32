/*
 * Tests MembershipCachePolicy, which decides how long a cached entitlement counts and what it
 * becomes at an estimated time. It also tests MembershipClockPolicy, which estimates the current
 * server time from a check's wall clock, elapsed time and boot count.
 */
package com.torrotix.android.membership

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.time.Duration
import java.time.Instant

class MembershipPolicyTest {
    private val day0 = Instant.parse("2025-01-01T00:00:00Z")
    private fun day(n: Long) = day0.plus(Duration.ofDays(n))

    @Test
    fun cacheDeadlineAndEffectiveEntitlement() {
        val trial = MembershipEntitlement(MembershipPlan.TRIAL, validUntil = day(10), serverTime = day0)
        assertEquals(day(7), MembershipCachePolicy.deadline(trial))
        // The deadline is seven days past serverTime, or validUntil when that comes sooner, here
        // day 5.
        assertEquals(day(5), MembershipCachePolicy.deadline(trial.copy(validUntil = day(5))))
        // LIFETIME caches for 365 days, while THIRTY_DAY gets no deadline at all.
        assertEquals(day(365), MembershipCachePolicy.deadline(MembershipEntitlement(MembershipPlan.LIFETIME, serverTime = day0)))
        assertNull(MembershipCachePolicy.deadline(MembershipEntitlement(MembershipPlan.THIRTY_DAY, serverTime = day0)))

        assertEquals(trial.copy(serverTime = day(3)), MembershipCachePolicy.effective(trial, day(3)))
        // past the cache deadline, before issue time, or with no time estimate: Free
        listOf(day(7), day0.minusSeconds(1), null).forEach {
            assertEquals(MembershipEntitlement.Free, MembershipCachePolicy.effective(trial, it))
        }
    }

    @Test
    fun clockEstimateUsesElapsedTimeWithinABootAndWallTimeAfterReboot() {
        fun estimate(checkedBoot: Int, nowBoot: Int, nowElapsed: Long, nowWall: Instant) = MembershipClockPolicy.estimate(
            serverTime = day0, checkedWallTime = day(1), checkedElapsedMillis = 5_000, checkedBootCount = checkedBoot,
            currentWallTime = nowWall, currentElapsedMillis = nowElapsed, currentBootCount = nowBoot,
        )
        // same boot: wall clock changes are ignored, elapsed time counts
        assertEquals(day0.plusSeconds(60), estimate(4, 4, 65_000, day(-30)))
        // Elapsed time that went backwards within one boot gives no estimate.
        assertNull(estimate(4, 4, 1_000, day(2)))
        // rebooted or unknown boot: wall-clock delta, never backwards
        assertEquals(day(1), estimate(4, 5, 1_000, day(2)))
        assertEquals(day(1), estimate(-1, -1, 65_000, day(2)))
        assertNull(estimate(4, 5, 1_000, day0))
    }
}
