package com.torrotix.android.membership

import androidx.test.core.app.ApplicationProvider
import com.torrotix.android.BuildConfig
import com.torrotix.stubs.MembershipStandIn
import com.torrotix.stubs.StandInServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MembershipRepositoryTest {
    @Test
    fun registersFreeRefusesCodesAndFollowsThePaidAnswer() = runBlocking {
        StandInServer.start()
        MembershipStandIn.setPaid(false)
        val repository = MembershipRepository(ApplicationProvider.getApplicationContext(), BuildConfig.MEMBERSHIP_BASE_URL)
        val registered = repository.refresh()
        assertEquals(MembershipPlan.FREE, registered.entitlement.plan)
        assertTrue(registered.account.recoveryCode != null && !repository.hasProAccess())
        val refused = runCatching { repository.redeem("TT-0000") }.exceptionOrNull() as MembershipApiException
        assertEquals("invalid_code", refused.code)
        MembershipStandIn.setPaid(true)
        assertEquals(MembershipPlan.LIFETIME, repository.refresh().entitlement.plan)
        assertTrue(repository.hasProAccess())
        repository.deactivate()
        assertNull(repository.cachedAccount())
        assertFalse(repository.hasProAccess())
        MembershipStandIn.setPaid(false)
    }
}
