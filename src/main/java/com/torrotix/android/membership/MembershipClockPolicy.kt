package com.torrotix.android.membership

import java.time.Duration
import java.time.Instant

object MembershipClockPolicy {
    fun estimate(
        serverTime: Instant,
        checkedWallTime: Instant?,
        checkedElapsedMillis: Long,
        checkedBootCount: Int,
        currentWallTime: Instant,
        currentElapsedMillis: Long,
        currentBootCount: Int,
    ): Instant? {
        // A negative boot count means the boot is unknown, so the reboot path is used. Same boot
        // example: serverTime 12:00, checked at 5,000 ms, now at 65,000 ms gives 12:01.
        if (checkedBootCount >= 0 && currentBootCount == checkedBootCount) {
            // Elapsed time running backwards within one boot yields no estimate.
            if (currentElapsedMillis < checkedElapsedMillis) return null
            return serverTime.plusMillis(currentElapsedMillis - checkedElapsedMillis)
        }

        // After a reboot the elapsed-time anchor no longer applies; fall back to
        // wall-clock time, rejecting a clock that moved backwards.
        val previousWallTime = checkedWallTime ?: return null
        if (currentWallTime.isBefore(previousWallTime)) return null
        return serverTime.plus(Duration.between(previousWallTime, currentWallTime))
    }
}
