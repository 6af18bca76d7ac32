/*
 * Checks for a newer app release and remembers how the user answered the update prompt. check
 * downloads a small JSON document on the IO dispatcher and validates it. It reads either a
 * per-installer entry or the top-level entry, depending on which installer put the app on the
 * device. The ignore and snooze choices live in private shared preferences, which
 * shouldAutomaticallyPrompt reads and hands to AndroidUpdatePolicy with the current time.
 * openDestination sends the user to the same place check read from: the installing store or a web
 * page.
 */
package com.torrotix.android

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

private const val RELEASE_PREFERENCES = "cnc_path_android_update"
private const val IGNORED_VERSION_KEY = "ignored_version_code"
private const val SNOOZED_VERSION_KEY = "snoozed_version_code"
private const val SNOOZED_UNTIL_KEY = "snoozed_until_millis"
/**
 * Seven days in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000.
 */
private const val SNOOZE_MILLIS = 7L * 24 * 60 * 60 * 1000
private const val RELEASE_URL = "https://updates.example/android/release.json"
private const val ANDROID_PAGE_URL = "https://updates.example/android"

internal class AndroidReleaseUpdate(private val context: Context) {
    private val preferences = context.getSharedPreferences(RELEASE_PREFERENCES, Context.MODE_PRIVATE)

    /**
     * Unset preferences default to -1 and 0, which never block a release code above zero.
     */
    fun shouldAutomaticallyPrompt(installedCode: Int, releaseCode: Int): Boolean {
        return AndroidUpdatePolicy.shouldAutomaticallyPrompt(
            installedCode = installedCode,
            releaseCode = releaseCode,
            ignoredCode = preferences.getInt(IGNORED_VERSION_KEY, -1),
            snoozedCode = preferences.getInt(SNOOZED_VERSION_KEY, -1),
            snoozedUntilMillis = preferences.getLong(SNOOZED_UNTIL_KEY, 0L),
            nowMillis = System.currentTimeMillis()
        )
    }

    /**
     * Only one ignored code is kept, so ignoring a later release replaces the earlier one.
     */
    fun ignore(versionCode: Int) {
        preferences.edit().putInt(IGNORED_VERSION_KEY, versionCode).apply()
    }

    /**
     * Overwrites any earlier snooze, and the window counts from now, so the same release prompts
     * again once SNOOZE_MILLIS have passed.
     */
    fun remindLater(versionCode: Int) {
        preferences.edit()
            .putInt(SNOOZED_VERSION_KEY, versionCode)
            .putLong(SNOOZED_UNTIL_KEY, System.currentTimeMillis() + SNOOZE_MILLIS)
            .apply()
    }

    /**
     * Throws on failure rather than returning a fallback. Network errors propagate, and rejected
     * documents carry short codes such as release_too_large as their messages.
     */
    suspend fun check(): AndroidRelease = withContext(Dispatchers.IO) {
        // Together with the no-cache header, the timestamp query parameter gives every request a
        // distinct URL.
        val connection = (URL("$RELEASE_URL?check=${System.currentTimeMillis()}").openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            // A redirect is not followed, so a 3xx answer fails the HTTP_OK check below.
            instanceFollowRedirects = false
            connectTimeout = 5_000
            readTimeout = 5_000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Cache-Control", "no-cache")
        }
        try {
            require(connection.responseCode == HttpURLConnection.HTTP_OK) { "release_unavailable" }
            // This only rejects a declared length over 8,192. An unknown length reports -1 and
            // passes, so the loop below enforces the same cap while reading.
            require(connection.contentLengthLong <= 8_192) { "release_too_large" }
            val body = connection.inputStream.bufferedReader().use { reader ->
                val output = StringBuilder()
                val buffer = CharArray(1024)
                while (true) {
                    val count = reader.read(buffer)
                    if (count < 0) break
                    // Checked before appending, so reading stops with an exception as soon as the
                    // text would pass 8,192 characters.
                    require(output.length + count <= 8_192) { "release_too_large" }
                    output.appendRange(buffer, 0, count)
                }
                output.toString()
            }
            val root = JSONObject(body)
            // optInt yields 0 when the field is missing, so an absent schemaVersion is rejected.
            require(root.optInt("schemaVersion") == 1) { "release_schema_invalid" }
            val installer = installerPackage()
            val release = when (AndroidUpdatePolicy.destination(installer)) {
                UpdateDestination.ORIGINAL_STORE -> {
                    val stores = root.optJSONObject("stores")
                    // Here installer is in the supported set, so it keys stores. A missing entry
                    // throws instead of falling back to the top-level release.
                    checkNotNull(stores?.optJSONObject(installer)) { "release_channel_unavailable" }
                }
                UpdateDestination.OFFICIAL_PAGE -> root
            }
            // A missing or non-numeric versionCode becomes -1 and fails the check below.
            // versionName is trimmed before its 1 to 32 character test.
            val versionCode = release.optInt("versionCode", -1)
            val versionName = release.optString("versionName").trim()
            require(versionCode > 0 && versionName.isNotEmpty() && versionName.length <= 32) {
                "release_version_invalid"
            }
            AndroidRelease(
                versionCode = versionCode,
                versionName = versionName,
                notesZh = release.optString("notesZh").take(300),
                notesEn = release.optString("notesEn").take(300)
            )
        } finally {
            connection.disconnect()
        }
    }

    fun destination(): UpdateDestination = AndroidUpdatePolicy.destination(installerPackage())

    fun openDestination(): Boolean {
        val intent = when (destination()) {
            UpdateDestination.ORIGINAL_STORE -> Intent(
                Intent.ACTION_VIEW,
                Uri.parse("market://details?id=${context.packageName}")
            ).setPackage(installerPackage())
            UpdateDestination.OFFICIAL_PAGE -> Intent(Intent.ACTION_VIEW, Uri.parse(ANDROID_PAGE_URL))
        }.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Returns false instead of throwing when no app can handle the intent.
        return runCatching { context.startActivity(intent) }.isSuccess
    }

    @Suppress("DEPRECATION")
    private fun installerPackage(): String? = runCatching {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            context.packageManager.getInstallSourceInfo(context.packageName).installingPackageName
        } else {
            context.packageManager.getInstallerPackageName(context.packageName)
        }
    }.getOrNull()
}
