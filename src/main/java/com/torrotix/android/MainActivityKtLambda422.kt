/*
 * Captures a CoroutineScope, a MembershipRepository, a state setter, the language and five
 * MutableState holders. It hands all nine values to mainActivityLambda422 each time this
 * no-argument callback is invoked.
 */
package com.torrotix.android

import androidx.compose.runtime.MutableState
import com.torrotix.android.membership.MembershipRepository
import kotlinx.coroutines.CoroutineScope

/**
 * `$updateError$delegate` and `$actionError$delegate` share the type MutableState<String?>, so
 * their positions in the call must not be exchanged.
 */
class MainActivityKtLambda422(
    val `$scope`: CoroutineScope,
    val `$releaseInfo$delegate`: MutableState<AppReleaseInfo?>,
    val `$updateError$delegate`: MutableState<String?>,
    val `$repository`: MembershipRepository,
    val `$setState`: (MembershipState) -> Unit,
    val `$language`: AppLanguage,
    val `$actionError$delegate`: MutableState<String?>,
    val `$pendingVerificationFile$delegate`: MutableState<PendingMembershipFile?>,
    val `$actionInProgress$delegate`: MutableState<Boolean>,
) : Function0<Unit> {
  override fun invoke() {
    mainActivityLambda422(
        `$scope`,
        `$releaseInfo$delegate`,
        `$updateError$delegate`,
        `$repository`,
        `$setState`,
        `$language`,
        `$actionError$delegate`,
        `$pendingVerificationFile$delegate`,
        `$actionInProgress$delegate`,
    )
  }
}
