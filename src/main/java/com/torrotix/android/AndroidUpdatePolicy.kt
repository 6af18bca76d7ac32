/*
 * Holds the pure decision rules for updates: whether a release code should prompt automatically,
 * and where to send the user based on the installing package.
 */
package com.torrotix.android

internal object AndroidUpdatePolicy {
    private val supportedStoreInstallers = setOf(
        "com.android.vending",
        "com.huawei.appmarket",
        "com.xiaomi.market",
        "com.oppo.market",
        "com.bbk.appstore",
        "com.hihonor.appmarket",
        "com.tencent.android.qqdownloader"
    )

    /**
     * The comparison is strict, so equal codes are never newer.
     */
    fun isNewer(installedCode: Int, releaseCode: Int): Boolean = releaseCode > installedCode

    fun shouldAutomaticallyPrompt(
        installedCode: Int,
        releaseCode: Int,
        ignoredCode: Int,
        snoozedCode: Int,
        snoozedUntilMillis: Long,
        nowMillis: Long
    ): Boolean {
        // Example: installed 5, release 6, ignored 6 gives false. Snoozed 6 with a future deadline
        // also gives false, but snoozed 6 with release 7 prompts.
        if (!isNewer(installedCode, releaseCode) || releaseCode == ignoredCode) return false
        if (releaseCode == snoozedCode && nowMillis < snoozedUntilMillis) return false
        return true
    }

    /**
     * A null installer is not in the set, so it maps to OFFICIAL_PAGE.
     */
    fun destination(installerPackage: String?): UpdateDestination = if (supportedStoreInstallers.contains(installerPackage)) {
        UpdateDestination.ORIGINAL_STORE
    } else {
        UpdateDestination.OFFICIAL_PAGE
    }
}
