/*
 * Supplies the membership screen as a composable lambda. On each recomposition it reads the
 * language and entitlement from the held Compose state. When the entitlement changes, the
 * repository's cached entitlement is copied back into the shared state, and closing the screen
 * switches the shared screen to the library.
 */
package com.torrotix.android

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.torrotix.android.membership.MembershipEntitlement
import com.torrotix.android.membership.MembershipRepository

private class MembershipScreenContent(
    private val repository: MembershipRepository,
    private val screen: MutableState<Screen>,
    private val preferenceState: State<AppPreferenceState>,
    private val membershipEntitlement: MutableState<MembershipEntitlement>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Only onClose is remembered, keyed on screen; the entitlement callback is built again on
        // every recomposition.
        MembershipScreen(
            repository = repository,
            language = preferenceState.value.language,
            entitlement = membershipEntitlement.value,
            onEntitlementChanged = { membershipEntitlement.value = repository.cachedEntitlement() },
            onClose = remember(screen) { { screen.value = Screen.LIBRARY } },
        )
    }
}
