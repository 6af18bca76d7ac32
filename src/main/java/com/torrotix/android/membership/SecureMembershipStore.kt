/*
 * Keeps the membership record encrypted in private preferences. save serializes it to JSON,
 * encrypts it with AES-GCM under an Android Keystore key created on first use, and stores the
 * Base64 ciphertext and IV. load reverses these steps and yields null on any failure. estimatedNow
 * passes the stored server time and clock and boot snapshots, together with the current readings,
 * to MembershipClockPolicy.
 */
package com.torrotix.android.membership

import android.content.Context
import android.os.SystemClock
import android.provider.Settings
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.nio.charset.StandardCharsets
import java.security.KeyStore
import java.time.Instant
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

internal class SecureMembershipStore(context: Context) {
    /**
     * Held so that bootCount can reach the content resolver.
     */
    private val appContext = context.applicationContext
    private val preferences = context.getSharedPreferences(
        "cnc_path_membership_secure",
        Context.MODE_PRIVATE,
    )
    /**
     * Changing this alias makes secretKey generate a fresh key, so existing payloads fail to
     * decrypt and load returns null.
     */
    private val keyAlias = "cnc_path_membership_v1"

    fun save(value: StoredMembership) {
        // Null instants remove their key from the JSONObject, and load treats a missing, blank or
        // "null" value as absent.
        val json = JSONObject()
            .put("userId", value.userId)
            .put("authToken", value.authToken)
            .put("recoveryCode", value.recoveryCode)
            .put("plan", value.entitlement.plan.name)
            .put("validUntil", value.entitlement.validUntil?.toString())
            .put("serverTime", value.entitlement.serverTime?.toString())
            .put("elapsedRealtime", value.elapsedRealtimeAtCheck)
            .put("wallTimeAtCheck", value.wallTimeAtCheck?.toString())
            .put("bootCountAtCheck", value.bootCountAtCheck)
        // Initializing without an IV lets the provider choose one. It is read back from cipher.iv
        // and must be stored, because decryption needs it.
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, secretKey())
        val ciphertext = cipher.doFinal(json.toString().toByteArray(StandardCharsets.UTF_8))
        // Payload and IV are written in one edit, so they always change together.
        preferences.edit()
            .putString("payload", Base64.encodeToString(ciphertext, Base64.NO_WRAP))
            .putString("iv", Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
            .apply()
    }

    fun load(): StoredMembership? {
        return runCatching {
            // A missing payload or IV returns null from load directly. A bad Base64 value, a
            // failed GCM tag check, or a JSON or enum error becomes null through getOrNull.
            val encrypted = Base64.decode(preferences.getString("payload", null) ?: return null, Base64.NO_WRAP)
            val iv = Base64.decode(preferences.getString("iv", null) ?: return null, Base64.NO_WRAP)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // The IV comes from the one stored by save, with a 128-bit authentication tag.
            cipher.init(Cipher.DECRYPT_MODE, secretKey(), GCMParameterSpec(128, iv))
            val json = JSONObject(String(cipher.doFinal(encrypted), StandardCharsets.UTF_8))
            StoredMembership(
                userId = json.getString("userId"),
                authToken = json.getString("authToken"),
                recoveryCode = json.getString("recoveryCode"),
                entitlement = MembershipEntitlement(
                    plan = MembershipPlan.valueOf(json.getString("plan")),
                    validUntil = json.optString("validUntil")
                        .takeIf { it.isNotBlank() && it != "null" }
                        ?.let(Instant::parse),
                    serverTime = json.optString("serverTime")
                        .takeIf { it.isNotBlank() && it != "null" }
                        ?.let(Instant::parse),
                ),
                elapsedRealtimeAtCheck = json.getLong("elapsedRealtime"),
                wallTimeAtCheck = json.optString("wallTimeAtCheck")
                    .takeIf { it.isNotBlank() && it != "null" }
                    ?.let(Instant::parse),
                bootCountAtCheck = json.optInt("bootCountAtCheck", -1),
            )
        }.getOrNull()
    }

    fun estimatedNow(): Instant? {
        // Returns null when nothing is stored or no server time was recorded.
        val membership = load() ?: return null
        return MembershipClockPolicy.estimate(
            serverTime = membership.entitlement.serverTime ?: return null,
            checkedWallTime = membership.wallTimeAtCheck,
            checkedElapsedMillis = membership.elapsedRealtimeAtCheck,
            checkedBootCount = membership.bootCountAtCheck,
            currentWallTime = Instant.now(),
            currentElapsedMillis = SystemClock.elapsedRealtime(),
            currentBootCount = bootCount(),
        )
    }

    fun bootCount(): Int = runCatching {
        // Falls back to -1 when the setting is missing or the lookup throws.
        Settings.Global.getInt(appContext.contentResolver, Settings.Global.BOOT_COUNT, -1)
    }.getOrDefault(-1)

    /**
     * Only the preferences are cleared. The keystore key stays and is reused by the next save.
     */
    fun clear() = preferences.edit().clear().apply()

    private fun secretKey(): SecretKey {
        // An existing key is returned so that earlier payloads stay decryptable.
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (keyStore.getKey(keyAlias, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(
            KeyGenParameterSpec.Builder(
                keyAlias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build(),
        )
        // The generated key is kept in the keystore under keyAlias for later calls.
        return generator.generateKey()
    }
}
