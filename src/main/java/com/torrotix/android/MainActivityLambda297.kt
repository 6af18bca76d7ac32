/*
 * Forwards two callbacks, a coroutine scope, a context, a language, two string lists and two
 * notice state holders to mainLambda297 whenever the action fires.
 */
package com.torrotix.android

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Notice action: forwards the captured callbacks, context and screen state to [mainLambda297].
 */

internal class MainActivityLambda297(
    private val `$showDialog`: () -> Unit,
    private val `$coroutineScope`: CoroutineScope,
    private val `$onMarkSeen`: (Any?) -> Unit,
    private val `$context`: Context,
    private val `$language`: AppLanguage,
    private val `$appContext`: List<String>,
    private val `$updateScheduleContext`: List<String>,
    private val `$showUsageNotice`: MutableState<Boolean>,
    private val `$pendingUpdateNotice`: MutableState<UpdateNotice?>
) : Function0<Unit> {
    /**
     * appContext and updateScheduleContext are both List<String>, so swapping them would compile.
     * showUsageNotice and pendingUpdateNotice are the MutableState holders passed along for the
     * call to change.
     */
    override fun invoke() {
        mainLambda297(`$showDialog`, `$coroutineScope`, `$onMarkSeen`, `$context`, `$language`, `$appContext`, `$updateScheduleContext`, `$showUsageNotice`, `$pendingUpdateNotice`)
    }
}
