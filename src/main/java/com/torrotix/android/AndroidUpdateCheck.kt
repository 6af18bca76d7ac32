package com.torrotix.android

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Runs AndroidReleaseUpdate.check(): on start (verboseErrors false) and from Settings (true). A
 * manual request made while a check runs is answered by that check. A manual check shows any newer
 * release, up-to-date and failure messages in updatePrompt; an automatic one keeps a release only
 * when shouldAutomaticallyPrompt allows (not ignored, not snoozed) in pendingAutomaticRelease and
 * stays silent otherwise.
 */
internal fun checkForAndroidUpdate(
    scope: CoroutineScope,
    androidReleaseUpdate: AndroidReleaseUpdate,
    checkingForUpdate: MutableState<Boolean>,
    manualUpdateCheckPending: MutableState<Boolean>,
    pendingAutomaticRelease: MutableState<AndroidRelease?>,
    updatePrompt: MutableState<AndroidUpdatePrompt?>,
    preferenceState: State<AppPreferenceState>,
    verboseErrors: Boolean
) {
    if (verboseErrors) manualUpdateCheckPending.value = true
    if (checkingForUpdate.value) return
    checkingForUpdate.value = true
    scope.launch {
        val result = runCatching { androidReleaseUpdate.check() }
        checkingForUpdate.value = false
        val manual = manualUpdateCheckPending.value
        manualUpdateCheckPending.value = false
        val language = preferenceState.value.language
        val release = result.getOrNull()
        when {
            release == null -> if (manual) {
                updatePrompt.value = AndroidUpdatePrompt.Message(
                    text(language, "Unable to check for updates. Try again later.", "无法检查更新，请稍后再试。")
                )
            }
            manual && AndroidUpdatePolicy.isNewer(BuildConfig.VERSION_CODE, release.versionCode) -> {
                pendingAutomaticRelease.value = null
                updatePrompt.value = AndroidUpdatePrompt.Available(release)
            }
            manual -> updatePrompt.value = AndroidUpdatePrompt.Message(
                text(language, "CNC Path ${BuildConfig.VERSION_NAME} is the latest version.", "CNC Path ${BuildConfig.VERSION_NAME} 已是最新版本。")
            )
            androidReleaseUpdate.shouldAutomaticallyPrompt(BuildConfig.VERSION_CODE, release.versionCode) ->
                pendingAutomaticRelease.value = release
        }
    }
}
